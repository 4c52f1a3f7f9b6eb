/*
 * Workflow entry pairing an id and WorkflowType with WorkflowItemBase names.
 */
package sh.hnet.comfychair.viewmodel

import sh.hnet.comfychair.WorkflowType
import sh.hnet.comfychair.ui.components.shared.WorkflowItemBase

/**
 * As a data class, items with equal id, names and type are equal.
 */
data class ItiWorkflowItem(
    val id: String,
    override val name: String,
    override val displayName: String,
    val type: WorkflowType
) : WorkflowItemBase
