package sh.hnet.comfychair.workflow

/**
 * Only classType, category, inputs and outputs are required; flags default false.
 */
data class NodeTypeDefinition(
    val classType: String,
    val category: String,
    val inputs: List<InputDefinition>,
    val outputs: List<OutputSlot>,
    val displayName: String? = null,
    val description: String? = null,
    val deprecated: Boolean = false,
    val experimental: Boolean = false,
    val isCustom: Boolean = false,
) {
    /** The type of the first output, which colours the node in the browser. */
    val primaryOutputType: String? get() = outputs.firstOrNull()?.type
}
