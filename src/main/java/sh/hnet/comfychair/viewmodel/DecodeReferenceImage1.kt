package sh.hnet.comfychair.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/**
 * Decode reference image 1 from its URI.
 */
internal suspend fun ImageToImageViewModel.decodeReferenceImage1(context: Context, uri: Uri): Bitmap? =
    SourceUploads.decodeImage(context, uri)
