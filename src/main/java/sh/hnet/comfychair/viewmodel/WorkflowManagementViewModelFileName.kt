package sh.hnet.comfychair.viewmodel

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/** Query the human-readable display name for a content [uri], or null. */
internal fun queryDisplayName(context: Context, uri: Uri): String? =
    runCatching {
        // A thrown exception, a null cursor and an empty result all yield null.
        context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()
