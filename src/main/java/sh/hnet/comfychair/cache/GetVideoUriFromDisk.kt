package sh.hnet.comfychair.cache

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider

/**
 * Get a content URI for disk-cached video. Returns null if not on disk.
 */
fun getVideoUriFromDisk(context: Context, key: MediaCacheKey): Uri? {
    return try {
        val file = MediaCache.getDiskCacheFile(context, key, true)
        if (file.exists()) {
            // The authority must match a declared FileProvider, or getUriForFile throws and null
            // is returned.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } else null
    } catch (e: Exception) {
        null
    }
}
