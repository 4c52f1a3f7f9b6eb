/*
 * Adapts a video fetch callback to a cancellable continuation, so a suspending caller receives the
 * fetched bytes.
 */
package sh.hnet.comfychair.cache

import kotlinx.coroutines.CancellableContinuation
import sh.hnet.comfychair.connection.ConnectionFailure

/**
 * Callback for [MediaCache.fetchVideoBitmap].
 */
class FetchVideoBitmapCallback(
    private val continuation: CancellableContinuation<ByteArray?>,
) : (ByteArray?, ConnectionFailure) -> Unit {
    override fun invoke(bytes: ByteArray?, error: ConnectionFailure) {
        // Always resumes successfully; the failure argument is dropped.
        continuation.resumeWith(Result.success(bytes))
    }
}
