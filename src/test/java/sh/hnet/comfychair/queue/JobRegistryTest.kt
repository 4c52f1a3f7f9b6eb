/*
 * Walks the shared JobRegistry object through one job's life: registration with an owner and a
 * content type, a description, the server's queue size, execution, and a finish marked ready.
 * clear comes first because the registry keeps its state between tests. With three jobs on the
 * server and two registered here, otherJobCount is 3 - 2 = 1, and once p1 executes, p2 is the only
 * own job still waiting.
 */
package sh.hnet.comfychair.queue

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import sh.hnet.comfychair.viewmodel.ContentType

class JobRegistryTest {
    @Test
    fun ownJobRunsAndAnnouncesItsOwnerWhenReady() = runBlocking {
        JobRegistry.clear()
        JobRegistry.registerJob("p1", "TEXT_TO_IMAGE", ContentType.IMAGE)
        JobRegistry.registerJob("p2", "IMAGE_TO_VIDEO", ContentType.VIDEO)
        JobRegistry.describeJob("p1", JobDescription("a cat", "SDXL"))
        JobRegistry.setQueueSize(3)
        assertEquals(1, JobRegistry.queueState.value.otherJobCount)

        JobRegistry.setExecuting("p1")
        val state = JobRegistry.queueState.value
        assertEquals("TEXT_TO_IMAGE", state.executingOwnerId)
        assertEquals(JobStatus.EXECUTING, state.ownJobs.getValue("p1").status)
        assertEquals(1, state.ownWaitingJobCount)

        // Subscribed before finishJob, so the owner it announces is not missed.
        val ready = async(start = CoroutineStart.UNDISPATCHED) { JobRegistry.readyOwners.first() }
        JobRegistry.finishJob("p1", ready = true)
        assertEquals("TEXT_TO_IMAGE", ready.await())
        assertNull(JobRegistry.queueState.value.executingPromptId)
        assertNull(JobRegistry.description("p1"))
        assertEquals(setOf("p2"), JobRegistry.queueState.value.ownJobs.keys)
    }
}
