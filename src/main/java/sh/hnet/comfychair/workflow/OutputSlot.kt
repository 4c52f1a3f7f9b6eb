package sh.hnet.comfychair.workflow

/**
 * One output socket of a node: its wire type, its name, and for combo-style list outputs the
 * options it carries.
 */
data class OutputSlot(
    val type: String,
    val name: String,
    val options: List<String>? = null,
)
