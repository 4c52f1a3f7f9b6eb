/*
 * A workflow's id and name, with a display name that defaults to the name.
 */
package sh.hnet.comfychair.viewmodel

import sh.hnet.comfychair.ui.components.shared.WorkflowItemBase

data class WorkflowItem(
    val id: String,
    override val name: String,
    override val displayName: String = name
) : WorkflowItemBase
