/*
 * Streams media through the caller's write callback into a uniquely named cache file on the IO
 * dispatcher and returns a FileProvider content URI for it, or null if any step throws.
 */
package sh.hnet.comfychair.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.UUID

/** Writes media to the app's cache dir and returns a share URI for it. */
suspend fun shareFile(
    context: Context,
    kind: MediaExport.Kind,
    write: (OutputStream) -> Unit,
): Uri? = withContext(Dispatchers.IO) {
    try {
        // The random UUID gives each share file a distinct name, so earlier share files are not
        // overwritten.
        val file = File(context.cacheDir, "share_${UUID.randomUUID()}.${kind.extension}")
        FileOutputStream(file).use { write(it) }
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    } catch (e: Exception) {
        DebugLogger.e("MediaExport", "Writing share file failed: ${Obfuscator.error(e)}")
        null
    }
}
