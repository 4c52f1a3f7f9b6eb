/*
 * Deletes a user workflow by id. On success the list reloads before WorkflowDeleted is emitted,
 * while a false result only shows an error toast and leaves the list as it was.
 */
package sh.hnet.comfychair.viewmodel

import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.WorkflowManager.Workflow

/** Delete [workflow] and reload the list. */
internal suspend fun WorkflowManagementViewModel.deleteWorkflow(workflow: Workflow) {
    val deleted = WorkflowManager.deleteUserWorkflow(workflow.id)
    if (deleted) {
        loadWorkflows()
        emitEvent(WorkflowManagementEvent.WorkflowDeleted)
    } else {
        emitEvent(WorkflowManagementEvent.ShowToast(R.string.error_workflow_delete))
    }
}
