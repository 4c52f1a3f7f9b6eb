package sh.hnet.comfychair.cache

import android.content.Context
import kotlinx.coroutines.flow.update
import sh.hnet.comfychair.storage.MediaStorageMode
import sh.hnet.comfychair.util.DebugLogger

/**
 * Brings the stored media state in line with the given storage mode, then
 * bumps the stored media version.
 */
internal suspend fun prepareForStorageMode(mode: MediaStorageMode, appContext: Context) {
    // Every MediaStorageMode value has a branch and there is no else, so a new mode must be
    // handled here to compile.
    when (mode) {
        MediaStorageMode.MEMORY_ONLY -> MediaStateHolder.enforceMemoryOnly(appContext)
        // Switch to memory-first mode, then load stored media from disk.
        MediaStorageMode.MEMORY_PERSISTED -> {
            MediaStateHolder.setMemoryFirstMode(true, appContext)
            MediaStateHolder.loadFromDisk(appContext)
        }
        // Leave memory-first mode and re-discover videos from disk.
        MediaStorageMode.DEVICE -> {
            MediaStateHolder.setMemoryFirstMode(false, appContext)
            MediaStateHolder.discoverVideoPromptIds(appContext)
        }
    }

    DebugLogger.d("MediaState", "Stored media ready ($mode)")
    // Bumped by one on every call, whatever the mode, and only after that mode's work completes.
    MediaStateHolder._storedMediaVersion.update { it + 1L }
}
