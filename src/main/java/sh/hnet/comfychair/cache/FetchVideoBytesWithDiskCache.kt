/*
 * Returns video bytes from the disk cache, or on a miss downloads them through the client's
 * callback API and writes them to disk so later calls hit the disk. Null means neither source
 * produced bytes.
 */
package sh.hnet.comfychair.cache

import android.content.Context
import kotlinx.coroutines.suspendCancellableCoroutine
import sh.hnet.comfychair.ComfyUIClient
import sh.hnet.comfychair.util.DebugLogger

/**
 * Fetch video bytes using disk cache first, then server fallback with disk write.
 * Returns the raw video bytes, or null on failure.
 */
suspend fun fetchVideoBytesWithDiskCache(
    context: Context,
    key: MediaCacheKey,
    client: ComfyUIClient?,
    subfolder: String,
    type: String,
): ByteArray? {
    val diskBytes = MediaCache.readVideoBytesFromDisk(context, key)
    if (diskBytes != null) {
        DebugLogger.d("MediaCache", "fetchVideoBytes: ${key.logString} from disk cache -> HIT")
        return diskBytes
    }

    // Without a client there is no fallback, so a disk miss ends here.
    if (client == null) {
        DebugLogger.d("MediaCache", "fetchVideoBytes: ${key.logString} -> no client (offline), disk cache MISS")
        return null
    }

    DebugLogger.d("MediaCache", "fetchVideoBytes: ${key.logString} -> fetching from server")
    val bytes = suspendCancellableCoroutine<ByteArray?> { continuation ->
        client.fetchVideo(key.filename, subfolder, type, FetchVideoBytesFallbackCallback(continuation))
    }

    // Failed fetches write nothing, so a later call tries the server again.
    if (bytes != null) {
        MediaCache.writeVideoToDisk(context, key, bytes)
    }

    return bytes
}
