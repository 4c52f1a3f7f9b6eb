package sh.hnet.comfychair.ui.components.workflow

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One action row in a context menu. The label is a string resource id.
 */
internal class MenuAction(
    val labelRes: Int,
    val icon: ImageVector,
    val onClick: () -> Unit,
)
