/*
 * Resumes a suspended disk-first bitmap fetch with the bytes from its server fallback.
 */
package sh.hnet.comfychair.cache

import kotlinx.coroutines.CancellableContinuation
import sh.hnet.comfychair.connection.ConnectionFailure

/**
 * Callback for [MediaCache.fetchVideoBitmapDiskFirst] server fallback.
 */
class FetchVideoBitmapDiskFirstCallback(
    private val continuation: CancellableContinuation<ByteArray?>,
) : (ByteArray?, ConnectionFailure) -> Unit {
    override fun invoke(bytes: ByteArray?, error: ConnectionFailure) {
        // Must be invoked at most once, since a second resume of the continuation throws.
        continuation.resumeWith(Result.success(bytes))
    }
}
