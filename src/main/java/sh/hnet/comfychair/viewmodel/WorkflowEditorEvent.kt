package sh.hnet.comfychair.viewmodel

/**
 * Events emitted by the workflow editor.
 */
sealed class WorkflowEditorEvent {
    /** Emitted when a workflow is created. */
    data class WorkflowCreated(val workflowId: String) : WorkflowEditorEvent()

    /** Emitted when a workflow is updated. */
    data class WorkflowUpdated(val workflowId: String) : WorkflowEditorEvent()

    /** Emitted when workflow creation is cancelled. */
    object CreateCancelled : WorkflowEditorEvent()

    /** Emitted when parameter mapping is confirmed. */
    data class MappingConfirmed(
        val mappingsJson: String,
        val customFieldsJson: String? = null
    ) : WorkflowEditorEvent()

    /** Emitted when parameter mapping is cancelled. */
    object MappingCancelled : WorkflowEditorEvent()
}
