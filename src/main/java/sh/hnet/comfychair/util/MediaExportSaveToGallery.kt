package sh.hnet.comfychair.util

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.OutputStream

/**
 * Saves generated media into the device gallery via MediaStore.
 *
 * The item is inserted as pending, written to, and only then marked as
 * finished. On failure the half-written row is deleted again.
 */
suspend fun saveToGallery(
    context: Context,
    kind: MediaExport.Kind,
    write: (OutputStream) -> Unit,
    namePrefix: String,
): Boolean = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, "${namePrefix}_${System.currentTimeMillis()}.${kind.extension}")
        put(MediaStore.MediaColumns.MIME_TYPE, kind.mimeType)
        put(MediaStore.MediaColumns.RELATIVE_PATH, kind.relativePath)
        // Pending keeps the item hidden from other apps until the write completes.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }

    // A thrown or null insert both return false; no row exists yet to delete.
    val uri = try {
        resolver.insert(kind.collection, values)
    } catch (e: Exception) {
        null
    } ?: return@withContext false

    try {
        // A null stream becomes an exception so the catch below removes the row.
        resolver.openOutputStream(uri)?.use { write(it) }
            ?: error("No output stream")
        val pending = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        resolver.update(uri, pending, null, null)
        true
    } catch (e: Exception) {
        DebugLogger.e("MediaExport", "Saving to gallery failed: ${Obfuscator.error(e)}")
        // Drops the pending row so no empty item stays behind.
        resolver.delete(uri, null, null)
        false
    }
}
