package sh.hnet.comfychair.ui.screens

import android.graphics.Bitmap
import sh.hnet.comfychair.ui.components.loadResultBitmap
import sh.hnet.comfychair.util.GenerationOutput

// Loads the bitmap shown for a generation output.
internal suspend fun loadOutputBitmap(output: GenerationOutput): Bitmap? = loadResultBitmap(output)
