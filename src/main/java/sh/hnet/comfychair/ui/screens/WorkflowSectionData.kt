/*
 * Groups the workflows of one WorkflowType with a title resource ID for a section.
 */
package sh.hnet.comfychair.ui.screens

import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.WorkflowType

private class WorkflowSectionData(
    val type: WorkflowType,
    val titleRes: Int,
    val workflows: List<WorkflowManager.Workflow>,
)
