/*
 * Returns the preloaded bitmap when present, otherwise loads one for the given generation output.
 */
package sh.hnet.comfychair.ui.screens

import android.graphics.Bitmap
import sh.hnet.comfychair.ui.components.loadResultBitmap
import sh.hnet.comfychair.util.GenerationOutput

/**
 * Passing null for preloaded forces a load through loadResultBitmap.
 */
private suspend fun loadBitmapOrPreloaded(preloaded: Bitmap?, current: GenerationOutput): Bitmap? =
    preloaded ?: loadResultBitmap(current)
