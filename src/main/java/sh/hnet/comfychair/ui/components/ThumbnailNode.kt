package sh.hnet.comfychair.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Simplified node representation for thumbnail rendering.
 */
internal data class ThumbnailNode(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val color: Color
)
