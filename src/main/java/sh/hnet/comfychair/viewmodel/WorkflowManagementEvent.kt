package sh.hnet.comfychair.viewmodel

import sh.hnet.comfychair.workflow.PendingWorkflowUpload

sealed class WorkflowManagementEvent {
    /**
     * The message is a string resource ID; turning it into text is left to the receiver.
     */
    data class ShowToast(val messageResId: Int) : WorkflowManagementEvent()
    /** Workflow imported */
    data class WorkflowImported(val workflowId: String) : WorkflowManagementEvent()
    /** Opens the editor for a pending upload */
    data class LaunchEditor(val pendingUpload: PendingWorkflowUpload) : WorkflowManagementEvent()
    /** Workflow deleted */
    object WorkflowDeleted : WorkflowManagementEvent()
    /** Duplicate created */
    data class DuplicateCreated(val workflowId: String) : WorkflowManagementEvent()
    /** Launch file picker to export a workflow */
    data class LaunchExportFilePicker(val suggestedFilename: String) : WorkflowManagementEvent()
}
