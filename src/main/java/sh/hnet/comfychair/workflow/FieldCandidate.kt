package sh.hnet.comfychair.workflow

/**
 * A candidate match in the workflow for a required field.
 */
data class FieldCandidate(
    val nodeId: String,
    val nodeName: String,
    val classType: String,
    val inputKey: String,
    val currentValue: Any?,
)
