package sh.hnet.comfychair.workflow

/**
 * A link from output [sourceOutputIndex] of one node to the input [targetInputName] of another.
 * [slotType] is the wire type of the source output, once a registry has resolved it.
 */
data class WorkflowEdge(
    val sourceNodeId: String,
    val sourceOutputIndex: Int,
    val targetNodeId: String,
    val targetInputName: String,
    val slotType: String? = null,
)
