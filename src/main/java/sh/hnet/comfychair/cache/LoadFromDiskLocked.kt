/*
 * Fills the in-memory bitmaps and videoBytes maps from per-server files, skipping any key marked
 * dirty so in-memory changes are not overwritten. Each bitmap key is handled alone, so a missing,
 * undecodable or failing file only skips that key. The three generated-video kinds go through
 * loadLatestVideoFile, whose callback stores the bytes under a key built from the prompt id and
 * sets the matching current prompt id. The V2V source is read as raw bytes, and a summary count is
 * logged last.
 */
package sh.hnet.comfychair.cache

import android.content.Context
import android.graphics.BitmapFactory

import sh.hnet.comfychair.cache.MediaStateHolder.MediaKey
import sh.hnet.comfychair.cache.MediaStateHolder.bitmaps
import sh.hnet.comfychair.cache.MediaStateHolder.currentItvPromptId
import sh.hnet.comfychair.cache.MediaStateHolder.currentTtvPromptId
import sh.hnet.comfychair.cache.MediaStateHolder.currentV2vPromptId
import sh.hnet.comfychair.cache.MediaStateHolder.dirtyBitmaps
import sh.hnet.comfychair.cache.MediaStateHolder.dirtyVideos
import sh.hnet.comfychair.cache.MediaStateHolder.loadLatestVideoFile
import sh.hnet.comfychair.cache.MediaStateHolder.videoBytes
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.Obfuscator

// ===== Persistence - load from disk =====

/**
 * Load media from disk into memory.
 */
internal suspend fun loadFromDiskLocked(context: Context, serverId: String) {
    // Load bitmaps from disk
    val bitmapKeys = listOf(
        MediaKey.TtiPreview,
        MediaKey.ItiPreview,
        MediaKey.ItiSource,
        MediaKey.TtvPreview,
        MediaKey.ItvPreview,
        MediaKey.ItvSource,
        MediaKey.V2vPreview,
        MediaKey.IteReferenceImage1,
        MediaKey.IteReferenceImage2
    )
    // Counts only successful decodes; dirty skips and decode failures add to neither counter.
    var loadedCount = 0
    var notFoundCount = 0
    for (key in bitmapKeys) {
        // Skip if we have a dirty version in memory
        if (key in dirtyBitmaps) continue
        try {
            // The file name comes from both key and serverId, so each server's media stays
            // separate.
            val file = context.getFileStreamPath(key.filename(serverId))
            if (file.exists()) {
                // decodeFile yields null rather than throwing when the file is not a decodable
                // image.
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                if (bitmap != null) {
                    bitmaps[key] = bitmap
                    loadedCount++
                    DebugLogger.d("MediaState", "loadFromDisk: ${key.logName} -> LOADED")
                } else {
                    DebugLogger.w("MediaState", "loadFromDisk: ${key.logName} -> DECODE FAILED")
                }
            } else {
                notFoundCount++
            }
        } catch (e: Exception) {
            // Catching here keeps one bad file from stopping the remaining keys.
            DebugLogger.e("MediaState", "loadFromDisk: ${key.logName} -> ERROR: ${Obfuscator.error(e)}")
        }
    }
    // Load latest generated videos
    val prefix = "${serverId}_"
    // TTV: load latest generated video
    if (!dirtyVideos.any { it is MediaKey.TtvVideo }) {
        // Video keys carry a prompt id, so the dirty check above matches by type: any dirty TTV
        // video, whatever its id, blocks this load.
        loadLatestVideoFile(context, prefix, "last_generated_video_") { promptId, bytes ->
            videoBytes[MediaKey.TtvVideo(promptId)] = bytes
            // Keeps currentTtvPromptId in step with the key just stored.
            currentTtvPromptId = promptId
            DebugLogger.d("MediaState", "loadFromDisk: TTV video -> LOADED (promptId: ${promptId.take(8)}...)")
        }
    }
    // ITV: load latest generated video
    if (!dirtyVideos.any { it is MediaKey.ItvVideo }) {
        loadLatestVideoFile(context, prefix, "image_to_video_last_generated_") { promptId, bytes ->
            videoBytes[MediaKey.ItvVideo(promptId)] = bytes
            currentItvPromptId = promptId
            DebugLogger.d("MediaState", "loadFromDisk: ITV video -> LOADED (promptId: ${promptId.take(8)}...)")
        }
    }
    // V2V: load latest generated video
    if (!dirtyVideos.any { it is MediaKey.V2vVideo }) {
        loadLatestVideoFile(context, prefix, "video_to_video_last_generated_") { promptId, bytes ->
            videoBytes[MediaKey.V2vVideo(promptId)] = bytes
            currentV2vPromptId = promptId
            DebugLogger.d("MediaState", "loadFromDisk: V2V video -> LOADED (promptId: ${promptId.take(8)}...)")
        }
    }
    // V2V source (stored in internal storage)
    if (MediaKey.V2vSource !in dirtyVideos) {
        try {
            val sourceFile = context.getFileStreamPath(MediaKey.V2vSource.filename(serverId))
            if (sourceFile.exists()) {
                // On a missing file or a read error, any existing V2vSource entry stays as it was.
                videoBytes[MediaKey.V2vSource] = sourceFile.readBytes()
            }
        } catch (e: Exception) {
            DebugLogger.e("MediaState", "loadFromDisk: V2V source -> ERROR: ${Obfuscator.error(e)}")
        }
    }
    // Example: with 2 dirty keys, 4 loaded, 2 missing and 1 decode failure, this logs loaded 4 and
    // not found 2.
    DebugLogger.i("MediaState", "loadFromDisk DONE (loaded: $loadedCount bitmaps, not found: $notFoundCount)")
}
