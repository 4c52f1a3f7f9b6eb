package sh.hnet.comfychair.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

// Decodes the image at the given URI.
internal suspend fun sourceImageChange(context: Context, uri: Uri): Bitmap? =
    SourceUploads.decodeImage(context, uri)
