/*
 * Bridges a (bitmap, failure) callback into a suspended coroutine by resuming the held
 * continuation with the bitmap, which may be null.
 */
package sh.hnet.comfychair.cache

import android.graphics.Bitmap

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

import sh.hnet.comfychair.connection.ConnectionFailure

class FetchImageBitmapDiskFirstCallback(
    private val continuation: CancellableContinuation<Bitmap?>
) : (Bitmap?, ConnectionFailure) -> Unit {
    override fun invoke(bitmap: Bitmap?, error: ConnectionFailure) {
        continuation.resume(bitmap)
    }
}
