package sh.hnet.comfychair.ui.screens

import sh.hnet.comfychair.ui.components.loadResultBitmap
import sh.hnet.comfychair.util.GenerationOutput

/** Loads the current result as a bitmap via [loadResultBitmap]. */
private suspend fun loadCurrentResultBitmap(current: GenerationOutput) = loadResultBitmap(current)
