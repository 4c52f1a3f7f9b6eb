package sh.hnet.comfychair.cache

import kotlinx.coroutines.suspendCancellableCoroutine
import sh.hnet.comfychair.ComfyUIClient

/**
 * Fetch video bytes from the server and store them in the memory cache.
 * Does NOT write to disk.
 */
suspend fun fetchVideoBytesFromServer(
    client: ComfyUIClient,
    key: MediaCacheKey,
    subfolder: String,
    type: String,
): ByteArray? {
    val bytes = suspendCancellableCoroutine<ByteArray?> { continuation ->
        client.fetchVideo(key.filename, subfolder, type, FetchVideoBytesCallback(continuation))
    }
    // Null results are not cached, so a later call goes to the server again instead of replaying a
    // miss.
    if (bytes != null) {
        MediaCache.videoCache.put(key.keyString, bytes)
    }
    return bytes
}
