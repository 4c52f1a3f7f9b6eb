/*
 * Keeps small thumbnails of generation outputs in memory, keyed by output id. A miss loads the
 * full picture through MediaCache: the image itself, or a video's first frame. An unreadable
 * output is marked as failed; a readable one is scaled on the default dispatcher and cached. get
 * and isFailed only read that shared state.
 */
package sh.hnet.comfychair.cache

import android.graphics.Bitmap
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sh.hnet.comfychair.util.GenerationOutput
import java.util.concurrent.ConcurrentHashMap

/**
 * Small thumbnails of generation results (result strips, source/result switcher), keyed by
 * [GenerationOutput.id]: an image's pixels, or a video's first frame, scaled down.
 */
object ResultThumbnails {
    /**
     * Android's LruCache counts entries here, so up to 256 thumbnails are kept and the least
     * recently used one is evicted beyond that.
     */
    private val thumbnails = LruCache<String, ImageBitmap>(256)
    private val failed: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun get(output: GenerationOutput): ImageBitmap? = thumbnails.get(output.id)

    /** Loads through [MediaCache] and scales the shorter side down to [sizePx]; null (and failed) when unreadable. */
    suspend fun load(output: GenerationOutput, sizePx: Int): ImageBitmap? {
        get(output)?.let { return it }
        val key = MediaCacheKey(output.promptId, output.filename)
        val bitmap = if (output.isVideo) {
            MediaCache.fetchBitmap(key, true, output.subfolder, output.type)
        } else {
            MediaCache.fetchImage(key, output.subfolder, output.type)
        }
        if (bitmap == null) {
            // Only marked, not cached, so a later load tries the fetch again.
            failed += output.id
            return null
        }
        // A success clears an earlier failure mark, so a retry that works makes isFailed false
        // again.
        failed -= output.id
        val thumbnail = withContext(Dispatchers.Default) { scaled(bitmap, sizePx) }.asImageBitmap()
        thumbnails.put(output.id, thumbnail)
        return thumbnail
    }

    private fun scaled(bitmap: Bitmap, sizePx: Int): Bitmap {
        val shorter = minOf(bitmap.width, bitmap.height)
        // Never upscales: with sizePx 0 or less, or a picture whose shorter side is already no
        // larger, the original bitmap is returned.
        if (sizePx <= 0 || shorter <= sizePx) return bitmap
        // Example: 1920×1080 with sizePx 270 gives scale 0.25 and a 480×270 thumbnail; each side
        // is kept at least 1 px.
        val scale = sizePx.toFloat() / shorter
        return Bitmap.createScaledBitmap(
            bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true
        )
    }

    fun isFailed(output: GenerationOutput): Boolean = output.id in failed

    /** The duration the server reported, else the one measured from the video. */
    fun durationMs(output: GenerationOutput): Long? =
        output.durationMs ?: MediaCache.getVideoDurationMs(MediaCacheKey(output.promptId, output.filename))
}
