package sh.hnet.comfychair.cache

import android.content.Context

/**
 * Extract dimensions and a thumbnail bitmap from the video bytes.
 * Stores dimensions in [MediaCache.videoDimensionsCache] and thumbnail in [MediaCache.bitmapCache].
 * Returns the result of the thumbnail cache insert, or null if no thumbnail was extracted.
 */
fun cacheVideoData(keyStr: String, bytes: ByteArray, context: Context): Boolean? {
    // Dimensions and thumbnail are stored independently, so either can be cached when the other
    // fails to extract.
    val (dims, thumb) = MediaCache.extractVideoData(keyStr, bytes, context)
    if (dims != null) {
        MediaCache.videoDimensionsCache.put(keyStr, dims)
    }
    return if (thumb != null) {
        MediaCache.bitmapCache.put(keyStr, thumb)
    } else null
}
