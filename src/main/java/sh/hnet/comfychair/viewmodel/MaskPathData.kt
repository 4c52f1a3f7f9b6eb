package sh.hnet.comfychair.viewmodel

import android.graphics.Path

/**
 * Data class to track individual mask paths with their properties.
 */
data class MaskPathData(
    val path: Path,
    val isEraser: Boolean,
    val brushSize: Float
)
