package sh.hnet.comfychair.cache

import android.content.Context
import android.graphics.Bitmap

import sh.hnet.comfychair.ComfyUIClient

/** Fetch a video thumbnail frame or a still image, depending on [isVideo]. */
internal suspend fun fetchBitmapVideoOrImage(
    isVideo: Boolean,
    cacheKey: MediaCacheKey,
    subfolder: String,
    type: String,
    client: ComfyUIClient,
    context: Context,
    priority: Int
): Bitmap? = if (isVideo) {
    MediaCache.fetchVideoBitmap(cacheKey, subfolder, type, client, context, priority)
} else {
    // Only the video branch needs the context. Priority is passed to both paths.
    MediaCache.fetchImageBitmap(cacheKey, subfolder, type, client, priority)
}
