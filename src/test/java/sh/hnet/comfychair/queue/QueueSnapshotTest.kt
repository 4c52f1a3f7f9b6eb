/*
 * Checks QueueSnapshot on a fixed /queue body whose entries are arrays that start with an
 * execution number, a prompt id and a graph. The pending entries are out of order on purpose, and
 * include a negative number, a blank id and a number that is not numeric.
 */
package sh.hnet.comfychair.queue

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QueueSnapshotTest {
    private val queue = JSONObject(
        """{"queue_running": [[3, "run", {"1": {}}, {}, []]],
            "queue_pending": [[5, "late", {"2": {"class_type": "A"}}, {}, []], [-1, "front", {"3": {}}, {}, []],
                              [4, "", {}, {}, []], ["x", "unnumbered", {}, {}, []]]}"""
    )

    @Test
    fun pendingJobsAreOrderedByTheirExecutionNumber() {
        val snapshot = QueueSnapshot.parse(queue)
        assertEquals(listOf("run"), snapshot.running)
        // -1 sorts before 5, the entry with an empty id is dropped, and the one without a numeric
        // number goes last. positionOf counts pending jobs from 1 and gives null for the running
        // job.
        assertEquals(listOf("front", "late", "unnumbered"), snapshot.pending)
        assertEquals(1, snapshot.positionOf("front"))
        assertNull(snapshot.positionOf("run"))
        assertEquals(true, snapshot.contains("run"))
    }

    @Test
    fun onlyAPendingJobsGraphCanBeQueuedAgain() {
        assertEquals("A", QueueSnapshot.pendingPrompt(queue, "late")!!.getJSONObject("2").getString("class_type"))
        // run is executing, not pending, so pendingPrompt gives null.
        assertNull(QueueSnapshot.pendingPrompt(queue, "run"))
    }
}
