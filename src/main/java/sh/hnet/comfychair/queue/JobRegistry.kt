package sh.hnet.comfychair.queue

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import sh.hnet.comfychair.viewmodel.ContentType

/**
 * The app-wide picture of the server queue: this app's own jobs with their owners and statuses,
 * the executing job, the total queue size (own and other clients' jobs), and each own job's
 * description. Fed by the generation view model from the WebSocket and `GET /queue`.
 */
object JobRegistry {

    private val _queueState = MutableStateFlow(QueueState())
    val queueState: StateFlow<QueueState> = _queueState.asStateFlow()

    /** The owner of each own job whose result is ready, once per job. */
    private val _readyOwners = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val readyOwners: SharedFlow<String> = _readyOwners.asSharedFlow()

    private val descriptions = ConcurrentHashMap<String, JobDescription>()

    fun describeJob(promptId: String, description: JobDescription) {
        descriptions[promptId] = description
    }

    fun description(promptId: String): JobDescription? = descriptions[promptId]

    /** Tracks a job this app just queued, as pending. */
    fun registerJob(promptId: String, ownerId: String, contentType: ContentType) {
        _queueState.update {
            it.copy(ownJobs = it.ownJobs + (promptId to TrackedJob(promptId, ownerId, contentType, JobStatus.PENDING)))
        }
    }

    /** The server started [promptId] (null: nothing executes). An own job becomes executing. */
    fun setExecuting(promptId: String?) {
        _queueState.update { state ->
            val job = promptId?.let { state.ownJobs[it] }
            state.copy(
                executingPromptId = promptId,
                executingOwnerId = job?.ownerId,
                executingContentType = job?.contentType,
                ownJobs = if (job == null) state.ownJobs else state.ownJobs + (promptId to job.copy(status = JobStatus.EXECUTING)),
            )
        }
    }

    /** Pending plus running jobs of every client, from the `status` message or `GET /queue`. */
    fun setQueueSize(size: Int) {
        _queueState.update { it.copy(totalQueueSize = size.coerceAtLeast(0)) }
    }

    /**
     * Ends the tracking of [promptId]; when [ready], its owner is announced on [readyOwners].
     * Returns the job, or null when it wasn't an own job.
     */
    fun finishJob(promptId: String, ready: Boolean): TrackedJob? {
        var finished: TrackedJob? = null
        _queueState.update { state ->
            finished = state.ownJobs[promptId]
            val wasExecuting = state.executingPromptId == promptId
            state.copy(
                ownJobs = state.ownJobs - promptId,
                executingPromptId = if (wasExecuting) null else state.executingPromptId,
                executingOwnerId = if (wasExecuting) null else state.executingOwnerId,
                executingContentType = if (wasExecuting) null else state.executingContentType,
            )
        }
        descriptions.remove(promptId)
        if (ready) finished?.let { _readyOwners.tryEmit(it.ownerId) }
        return finished
    }

    /** Forgets every job, e.g. on disconnecting from the server. */
    fun clear() {
        _queueState.value = QueueState()
        descriptions.clear()
    }
}
