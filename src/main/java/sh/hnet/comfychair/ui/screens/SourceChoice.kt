package sh.hnet.comfychair.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import sh.hnet.comfychair.ui.components.SourceTarget

/**
 * One choice in the source picker. Carries the [SourceTarget] the selection routes into, the row
 * [label], its [icon], and whether it uses the [currentFrame].
 */
private data class SourceChoice(
    val target: SourceTarget,
    val label: Int,
    val icon: ImageVector,
    val currentFrame: Boolean = false,
)
