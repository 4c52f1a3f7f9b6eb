/*
 * Loads a named server image as the source bitmap via SourceUploads.serverImage.
 */
package sh.hnet.comfychair.viewmodel

import android.graphics.Bitmap

internal suspend fun serverSourceImage(name: String): Bitmap? =
    SourceUploads.serverImage(name)
