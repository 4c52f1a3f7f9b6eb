package sh.hnet.comfychair.ui.components.generation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.ui.graphics.vector.ImageVector

/** Centralized icon choices for workflow dropdowns. */
object WorkflowIcons {
    /** Default workflow icon. */
    val default: ImageVector get() = Icons.Rounded.AccountTree

    /** Icon for editing workflows. */
    val editing: ImageVector get() = Icons.Rounded.Edit

    /** Icon for inpainting workflows. */
    val inpainting: ImageVector get() = Icons.Rounded.Brush
}
