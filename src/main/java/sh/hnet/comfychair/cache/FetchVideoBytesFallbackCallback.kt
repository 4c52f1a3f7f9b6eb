/*
 * Resumes the coroutine waiting on a server fetch after a disk-cache miss, passing the bytes along
 * even when they are null.
 */
package sh.hnet.comfychair.cache

import kotlinx.coroutines.CancellableContinuation
import sh.hnet.comfychair.connection.ConnectionFailure

/**
 * Callback for [fetchVideoBytesWithDiskCache] server fallback.
 */
class FetchVideoBytesFallbackCallback(
    private val continuation: CancellableContinuation<ByteArray?>,
) : (ByteArray?, ConnectionFailure) -> Unit {
    override fun invoke(bytes: ByteArray?, error: ConnectionFailure) {
        // Never resumes with an exception.
        continuation.resumeWith(Result.success(bytes))
    }
}
