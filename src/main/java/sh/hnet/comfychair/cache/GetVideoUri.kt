package sh.hnet.comfychair.cache

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File

import sh.hnet.comfychair.cache.MediaStateHolder.MediaKey
import sh.hnet.comfychair.cache.MediaStateHolder.isMemoryFirstMode
import sh.hnet.comfychair.cache.MediaStateHolder.videoBytes

// ===== Public getters =====

/** Get video URI for playback (from memory-backed video or FileProvider) */
suspend fun getVideoUri(key: MediaKey, serverId: String, context: Context): Uri? {
    return try {
        // Memory-first mode never reads the filesystem, so a key missing from videoBytes gives
        // null even if its file exists.
        if (isMemoryFirstMode) {
            // Memory-first: return InMemoryVideo URI
            if (videoBytes.containsKey(key)) {
                val id = "state_${key.filename(serverId)}"
                InMemoryVideo.uriFor(id) { videoBytes[key] ?: ByteArray(0) }
            } else null
        } else {
            // File mode: use FileProvider for file URI
            val file = File(context.filesDir, key.filename(serverId))
            if (file.exists()) {
                // The authority string has to match the FileProvider's declared authority, or this
                // call throws.
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file
                )
            } else null
        }
    } catch (e: Exception) {
        // Any failure, such as a path outside FileProvider's roots, is returned as no URI.
        null
    }
}
