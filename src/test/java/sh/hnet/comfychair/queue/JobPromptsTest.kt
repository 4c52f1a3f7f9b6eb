/*
 * Queues two SDXL text-to-image workflows on a StubServer whose steps are slowed by 100 ms, so
 * both jobs are still listed when /queue is read. QueueSnapshot.parseWithPrompts must keep their
 * order across running and pending, and map each prompt id to the positive prompt found in its
 * graph. awaitIdle at the end lets the queue drain before close stops the server.
 */
package sh.hnet.comfychair.queue

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.testing.StubServer
import sh.hnet.comfychair.viewmodel.base.GenerationParams
import sh.hnet.comfychair.viewmodel.base.ModelSlot
import sh.hnet.comfychair.workflow.NodeTypeRegistry

@RunWith(RobolectricTestRunner::class)
class JobPromptsTest {
    @Test
    fun queueSnapshotCarriesThePositivePromptOfEachQueuedJob() = StubServer(stepDelayMs = 100).start().use { stub ->
        WorkflowManager.initialize(ApplicationProvider.getApplicationContext())
        val ids = listOf("a red boat", "a blue kite").map { prompt ->
            val params = GenerationParams(positivePrompt = prompt, negativePrompt = "blurry", steps = "4")
                .withSelection(ModelSlot.CHECKPOINT, "sdxl.safetensors")
            stub.queue(WorkflowManager.prepareWorkflow("tti_sdxl", params)!!)
        }
        val snapshot = QueueSnapshot.parseWithPrompts(JSONObject(stub.get("/queue")), NodeTypeRegistry())
        assertEquals(ids, snapshot.running + snapshot.pending)
        assertEquals(mapOf(ids[0] to "a red boat", ids[1] to "a blue kite"), snapshot.prompts)
        assertTrue(stub.awaitIdle())
    }
}
