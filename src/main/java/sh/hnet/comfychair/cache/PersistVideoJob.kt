package sh.hnet.comfychair.cache

import android.content.Context
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.Obfuscator
import java.io.File

/**
 * Video twin of PersistBitmapJob.
 *
 * If `videoBytes[key]` is null by the time this job runs, the write is
 * skipped and the key is dropped from `dirtyVideos`.
 *
 * The dirty-key handling mirrors [persistBitmapJob]'s: if
 * `videoBytes[key] !== bytes` after a successful write, a newer array is
 * in memory and the key stays dirty for the next flush. If the key was
 * removed from `videoBytes` meanwhile, the just-written file is deleted.
 */
internal suspend fun persistVideoJob(
    key: MediaStateHolder.MediaKey,
    context: Context,
    serverId: String,
): Boolean {
    // Captured once; the check after writing compares against this exact array.
    val bytes = MediaStateHolder.videoBytes[key]
    if (bytes == null) {
        DebugLogger.w("MediaState", "persistToDisk: video ${key.logName} is dirty but not in memory!")
        MediaStateHolder.dirtyVideos.remove(key)
        return false
    }
    return try {
        val file = File(context.filesDir, key.filename(serverId))
        MediaStateHolder.writeAtomically(file) { it.write(bytes) }
        // Array equality is by reference, so even a new array with identical contents keeps the
        // key dirty.
        if (MediaStateHolder.videoBytes[key] === bytes) {
            MediaStateHolder.dirtyVideos.remove(key)
        } else if (key !in MediaStateHolder.videoBytes) {
            // The key was removed from memory while writing; don't leave the file behind.
            file.delete()
        }
        // Returns true even when the file was deleted because the key left memory.
        DebugLogger.d("MediaState", "persistToDisk: ${key.logName} -> OK")
        true
    } catch (e: Exception) {
        // The key stays in dirtyVideos, so the next flush retries.
        DebugLogger.e("MediaState", "persistToDisk: ${key.logName} -> FAILED: ${Obfuscator.error(e)}")
        false
    }
}
