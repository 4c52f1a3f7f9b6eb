package sh.hnet.comfychair.workflow

import sh.hnet.comfychair.WorkflowType

/** A workflow being imported, waiting for its field mapping to be confirmed in the editor. */
data class PendingWorkflowUpload(
    val name: String,
    val description: String,
    val jsonContent: String,
    val type: WorkflowType,
    val mappingState: WorkflowMappingState? = null,
)
