package sh.hnet.comfychair.workflow

/**
 * Node type metadata: input types by name, output types, and output slots
 * carrying name/type (empty when not known).
 */
data class NodeTypeInfo(
    val classType: String,
    val inputTypes: Map<String, String>,
    val outputTypes: List<String>,
    val outputSlots: List<OutputSlot> = emptyList(),
)
