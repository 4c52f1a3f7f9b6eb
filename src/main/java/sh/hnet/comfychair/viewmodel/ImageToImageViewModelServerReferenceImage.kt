/*
 * Loads a named server image as a reference bitmap through the shared SourceUploads loader.
 */
package sh.hnet.comfychair.viewmodel

import android.graphics.Bitmap

internal suspend fun serverReferenceImage(name: String): Bitmap? =
    SourceUploads.serverImage(name)
