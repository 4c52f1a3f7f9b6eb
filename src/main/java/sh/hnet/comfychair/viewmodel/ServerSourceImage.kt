package sh.hnet.comfychair.viewmodel

import android.graphics.Bitmap

// Loads a source image from the server by its name.
internal suspend fun serverSourceImage(name: String): Bitmap? =
    SourceUploads.serverImage(name)
