/*
 * Bundles what a workflow selector needs: the selected workflow string, the workflows and groups
 * to offer, an icon, and a callback receiving the new choice.
 */
package sh.hnet.comfychair.ui.components.config

import androidx.compose.ui.graphics.vector.ImageVector
import sh.hnet.comfychair.ui.components.generation.WorkflowGroup
import sh.hnet.comfychair.ui.components.shared.WorkflowItemBase

data class WorkflowConfig(
    val selectedWorkflow: String,
    val availableWorkflows: List<WorkflowItemBase>,
    val onWorkflowChange: (String) -> Unit,
    val groups: List<WorkflowGroup>,
    val icon: ImageVector,
)
