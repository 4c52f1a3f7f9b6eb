/*
 * Data carrier for a workflow's id, names and WorkflowType.
 */
package sh.hnet.comfychair.viewmodel

import sh.hnet.comfychair.WorkflowType
import sh.hnet.comfychair.ui.components.shared.WorkflowItemBase

/**
 * name and displayName satisfy WorkflowItemBase; equality compares all four fields.
 */
data class IteWorkflowItem(
    val id: String,
    override val name: String,
    override val displayName: String,
    val type: WorkflowType
) : WorkflowItemBase
