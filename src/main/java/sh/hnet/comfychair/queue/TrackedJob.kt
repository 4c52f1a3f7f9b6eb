package sh.hnet.comfychair.queue

import sh.hnet.comfychair.viewmodel.ContentType

/** A job this app submitted and is accounting for. */
data class TrackedJob(
    val promptId: String,
    val ownerId: String,
    val contentType: ContentType,
    val status: JobStatus,
)
