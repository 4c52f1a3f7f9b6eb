/*
 * Returns a bitmap for a media item, checking the disk cache before the server. Images are decoded
 * directly from disk; a video must first exist on disk, then its bytes are read and passed to
 * MediaCache.extractVideoData. A disk miss with no client returns null; otherwise the server fetch
 * goes to the matching disk-first MediaCache helper.
 */
package sh.hnet.comfychair.cache

import android.content.Context
import android.graphics.Bitmap

import sh.hnet.comfychair.ComfyUIClient
import sh.hnet.comfychair.util.DebugLogger

/** Fetch a bitmap from the disk cache, falling back to the server. */
internal suspend fun fetchBitmapFromDiskOrServer(
    isVideo: Boolean,
    context: Context,
    cacheKey: MediaCacheKey,
    cacheKeyStr: String,
    client: ComfyUIClient?,
    subfolder: String,
    type: String
): Bitmap? {
    // Check disk cache
    if (!isVideo) {
        val diskBitmap = MediaCache.readBitmapFromDisk(context, cacheKey)
        if (diskBitmap != null) {
            DebugLogger.d("MediaCache", "fetchBitmap: ${cacheKey.logString} from disk cache -> HIT")
            return diskBitmap
        }
    } else if (MediaCache.existsInDiskCache(context, cacheKey, true)) {
        val videoBytes = MediaCache.readVideoBytesFromDisk(context, cacheKey)
        if (videoBytes != null) {
            DebugLogger.d("MediaCache", "fetchBitmap: ${cacheKey.logString} video from disk cache -> HIT")
            // The second element of the extracted pair is the bitmap returned to the caller.
            return MediaCache.extractVideoData(cacheKeyStr, videoBytes, context).second
        }
    }

    // Reached after any disk miss, including a video whose bytes could not be read.
    if (client == null) {
        DebugLogger.d("MediaCache", "fetchBitmap: ${cacheKey.logString} -> no client (offline), disk cache MISS")
        return null
    }

    // Fetch from server
    DebugLogger.d("MediaCache", "fetchBitmap: ${cacheKey.logString} -> fetching from server")
    return if (isVideo) {
        MediaCache.fetchVideoBitmapDiskFirst(cacheKey, subfolder, type, client, context)
    } else {
        MediaCache.fetchImageBitmapDiskFirst(cacheKey, subfolder, type, client, context)
    }
}
