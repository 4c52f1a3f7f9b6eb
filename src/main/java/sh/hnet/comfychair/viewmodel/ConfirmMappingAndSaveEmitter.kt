/*
 * Reports a finished save to the view model's event stream as either an update or a creation,
 * carrying the saved workflow's id.
 */
package sh.hnet.comfychair.viewmodel

import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.workflow.WorkflowEditorUiState

internal class ConfirmMappingAndSaveEmitter(
    private val state: WorkflowEditorUiState,
    private val model: WorkflowEditorViewModel,
    private val savedWorkflow: WorkflowManager.Workflow,
) {
    suspend fun emitSaved() {
        // A non-null editing id means an existing workflow was saved.
        if (state.editingWorkflowId != null) {
            model._events.emit(WorkflowEditorEvent.WorkflowUpdated(savedWorkflow.id))
        } else {
            model._events.emit(WorkflowEditorEvent.WorkflowCreated(savedWorkflow.id))
        }
    }
}
