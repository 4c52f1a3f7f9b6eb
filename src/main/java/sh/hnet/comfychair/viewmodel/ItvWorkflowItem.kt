/*
 * Workflow record holding an id, two names and a WorkflowType.
 */
package sh.hnet.comfychair.viewmodel

import sh.hnet.comfychair.WorkflowType
import sh.hnet.comfychair.ui.components.shared.WorkflowItemBase

/**
 * Only name and displayName come from WorkflowItemBase; id and type are extra.
 */
data class ItvWorkflowItem(
    val id: String,
    override val name: String,
    override val displayName: String,
    val type: WorkflowType
) : WorkflowItemBase
