package sh.hnet.comfychair.cache

import android.graphics.Bitmap

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

import sh.hnet.comfychair.ComfyUIClient

/** Fetch an image from the server and load it into the in-memory bitmap LRU cache. */
internal suspend fun fetchImageAndCache(
    client: ComfyUIClient,
    effectiveCacheKey: MediaCacheKey,
    subfolder: String,
    type: String,
    priority: Int
): Bitmap? {
    // The error argument is ignored, so any failure resumes with null.
    val bitmap = suspendCancellableCoroutine<Bitmap?> { continuation ->
        client.fetchImage(effectiveCacheKey.filename, subfolder, type) { fetchedBitmap, _ ->
            continuation.resume(fetchedBitmap)
        }
    }
    // Only successful fetches are stored. A null leaves the memory cache unchanged.
    if (bitmap != null) {
        MediaCache.bitmapCache.put(effectiveCacheKey.keyString, bitmap, priority)
    }
    return bitmap
}
