/*
 * Duplicates a workflow through WorkflowManager under the dialog's name and description. On
 * success it reloads the list and emits the copy's id; otherwise it reports the failure with its
 * exception.
 */
package sh.hnet.comfychair.viewmodel

import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.WorkflowManager.Workflow

/** Duplicate [workflow] with the dialog's [name]/[description]. */
internal suspend fun WorkflowManagementViewModel.confirmDuplicate(
    workflow: Workflow,
    name: String,
    description: String,
) {
    val result = WorkflowManager.duplicateWorkflow(workflow.id, name, description)
    val copy = result.getOrNull()
    if (copy != null) {
        loadWorkflows()
        emitEvent(WorkflowManagementEvent.DuplicateCreated(copy.id))
    } else {
        reportFailure(R.string.error_workflow_duplicate, result.exceptionOrNull())
    }
    // This runs after either outcome, so the dialog closes and its fields and name error reset
    // even when duplication fails.
    _uiState.value = _uiState.value.copy(
        showDuplicateDialog = false,
        duplicatingWorkflow = null,
        duplicateNewName = "",
        duplicateNewDescription = "",
        duplicateNameError = null,
    )
}
