package sh.hnet.comfychair.ui.components

import android.graphics.Bitmap

/**
 * Result of loading a bitmap asynchronously
 */
data class LazyBitmapState(
    val bitmap: Bitmap?,
    val isLoading: Boolean
)
