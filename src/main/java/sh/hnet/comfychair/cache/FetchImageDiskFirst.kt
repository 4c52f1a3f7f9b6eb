/*
 * Loads an image by cache key from the disk cache first and only then from the server, so
 * already-cached items load without a client. The server callback is bridged into a suspending
 * call with suspendCancellableCoroutine. A fetched bitmap is written to disk so that the next call
 * for the same key takes the disk path.
 */
package sh.hnet.comfychair.cache

import android.content.Context
import android.graphics.Bitmap

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

import sh.hnet.comfychair.ComfyUIClient
import sh.hnet.comfychair.util.DebugLogger

internal suspend fun fetchImageDiskFirst(
    context: Context,
    effectiveCacheKey: MediaCacheKey,
    client: ComfyUIClient?,
    subfolder: String,
    type: String
): Bitmap? {
    // Check disk cache first (no client needed)
    val diskBitmap = MediaCache.readBitmapFromDisk(context, effectiveCacheKey)
    if (diskBitmap != null) {
        DebugLogger.d("MediaCache", "fetchImage: ${effectiveCacheKey.logString} from disk cache -> HIT")
        return diskBitmap
    }

    if (client == null) {
        DebugLogger.d("MediaCache", "fetchImage: ${effectiveCacheKey.logString} -> no client (offline), disk cache MISS")
        return null
    }

    DebugLogger.d("MediaCache", "fetchImage: ${effectiveCacheKey.logString} -> fetching from server")
    val fetched = suspendCancellableCoroutine<Bitmap?> { continuation ->
        client.fetchImage(effectiveCacheKey.filename, subfolder, type) { bitmap, _ ->
            continuation.resume(bitmap)
        }
    }
    // A null result is not written, so a failed fetch goes back to the server on the next call.
    if (fetched != null) {
        MediaCache.writeBitmapToDisk(context, effectiveCacheKey, fetched)
    }
    return fetched
}
