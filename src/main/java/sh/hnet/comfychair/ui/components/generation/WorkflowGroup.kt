package sh.hnet.comfychair.ui.components.generation

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector
import sh.hnet.comfychair.ui.components.shared.WorkflowItemBase

/**
 * A group of workflows within the workflow dropdown menu.
 *
 * [titleRes] may be null.
 */
class WorkflowGroup(
    @param:StringRes val titleRes: Int?,
    val workflows: List<WorkflowItemBase>,
    val isCurrent: Boolean,
    val icon: ImageVector,
    val onSelect: (workflowName: String) -> Unit
)
