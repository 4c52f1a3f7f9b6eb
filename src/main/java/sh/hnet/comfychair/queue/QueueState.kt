package sh.hnet.comfychair.queue

import sh.hnet.comfychair.viewmodel.ContentType

/**
 * The queue picture: which job ComfyUI is executing, who owns it, and which
 * of this app's jobs are tracked.
 */
data class QueueState(
    val executingPromptId: String? = null,
    /** Null means either nothing executes, or the executing job's owner is unknown. */
    val executingOwnerId: String? = null,
    val executingContentType: ContentType? = null,
    val totalQueueSize: Int = 0,
    /** prompt_id to tracked job. */
    val ownJobs: Map<String, TrackedJob> = emptyMap(),
) {
    /** True when a prompt is executing. */
    val isExecuting: Boolean get() = executingPromptId != null

    /** Pending plus executing jobs OWNED by this app. */
    val ownActiveJobCount: Int
        get() = ownJobs.values.count {
            // Jobs in any other status are not counted as active.
            it.status == JobStatus.PENDING || it.status == JobStatus.EXECUTING
        }

    /** Other owners' jobs, derived as total minus own, never below zero. */
    val otherJobCount: Int get() = (totalQueueSize - ownActiveJobCount).coerceAtLeast(0)

    /**
     * Executing jobs are excluded, so this counts only jobs still waiting.
     */
    val ownWaitingJobCount: Int get() = ownJobs.values.count { it.status == JobStatus.PENDING }

    /** Whether [ownerId] has a job still waiting in the queue. */
    fun hasWaitingJob(ownerId: String): Boolean =
        ownJobs.values.any { it.ownerId == ownerId && it.status == JobStatus.PENDING }
}
