/*
 * Delivers server video bytes to a suspended coroutine, which then puts any non-null result in the
 * memory cache.
 */
package sh.hnet.comfychair.cache

import kotlinx.coroutines.CancellableContinuation
import sh.hnet.comfychair.connection.ConnectionFailure

/**
 * Callback for [fetchVideoBytesFromServer].
 */
class FetchVideoBytesCallback(
    private val continuation: CancellableContinuation<ByteArray?>,
) : (ByteArray?, ConnectionFailure) -> Unit {
    override fun invoke(bytes: ByteArray?, error: ConnectionFailure) {
        // Error details are ignored.
        continuation.resumeWith(Result.success(bytes))
    }
}
