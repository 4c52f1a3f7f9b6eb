package sh.hnet.comfychair.cache

import android.content.Context
import android.graphics.Bitmap
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.Obfuscator
import java.io.File

/**
 * Encodes the given dirty bitmap as PNG and writes it atomically to its
 * on-disk location. The key is only cleared from `dirtyBitmaps` if
 * `bitmaps[key]` still references the bitmap that was written; if a newer
 * bitmap was stored meanwhile, the key stays dirty so the next persist
 * cycle writes it.
 */
internal suspend fun persistBitmapJob(
    key: MediaStateHolder.MediaKey,
    context: Context,
    serverId: String,
): Boolean {
    // Read once so the identity check after the write compares against exactly the bitmap that was
    // encoded.
    val bitmap = MediaStateHolder.bitmaps[key]
    if (bitmap == null) {
        // Nothing to write; drop the entry from the dirty set.
        DebugLogger.w("MediaState", "persistToDisk: bitmap ${key.logName} is dirty but not in memory!")
        MediaStateHolder.dirtyBitmaps.remove(key)
        return false
    }
    return try {
        val file = File(context.filesDir, key.filename(serverId))
        // PNG is lossless, so the quality argument of 100 has no effect.
        MediaStateHolder.writeAtomically(file) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Reference equality: a different bitmap stored during the write must keep the key dirty.
        if (MediaStateHolder.bitmaps[key] === bitmap) {
            MediaStateHolder.dirtyBitmaps.remove(key)
        }
        DebugLogger.d("MediaState", "persistToDisk: ${key.logName} -> OK")
        true
    } catch (e: Exception) {
        // Key stays in dirtyBitmaps so the next flush retries.
        DebugLogger.e("MediaState", "persistToDisk: ${key.logName} -> FAILED: ${Obfuscator.error(e)}")
        false
    }
}
