/*
 * Adapts the client's image callback to a suspended coroutine by resuming it with the received
 * bitmap.
 */
package sh.hnet.comfychair.cache

import android.graphics.Bitmap

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

import sh.hnet.comfychair.connection.ConnectionFailure

class FetchImageBitmapCallback(
    private val continuation: CancellableContinuation<Bitmap?>
) : (Bitmap?, ConnectionFailure) -> Unit {
    override fun invoke(bitmap: Bitmap?, error: ConnectionFailure) {
            // If the coroutine was already cancelled, the continuation ignores this resume.
            continuation.resume(bitmap)
    }
}
