/*
 * Saves a new name and description for a workflow through WorkflowManager, which returns only a
 * boolean, so each outcome becomes a toast. The list reloads only on success.
 */
package sh.hnet.comfychair.viewmodel

import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.WorkflowManager.Workflow

/** Confirm an edit-metadata dialog result, persisting name/description for [workflow]. */
internal suspend fun WorkflowManagementViewModel.confirmEdit(
    workflow: Workflow,
    name: String,
    description: String,
) {
    val success = WorkflowManager.updateUserWorkflowMetadata(
        workflowId = workflow.id,
        name = name,
        description = description,
    )
    if (success) {
        emitEvent(WorkflowManagementEvent.ShowToast(R.string.msg_workflow_update_success))
        loadWorkflows()
    } else {
        emitEvent(WorkflowManagementEvent.ShowToast(R.string.error_workflow_update))
    }
    // Closes the edit dialog and clears its fields and name error whether or not the update
    // succeeded.
    _uiState.value = _uiState.value.copy(
        isExistingEditDialog = false,
        editingWorkflow = null,
        editNewName = "",
        editNewDescription = "",
        editNameError = null,
    )
}
