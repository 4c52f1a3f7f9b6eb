package sh.hnet.comfychair.ui.components

/**
 * Info about a linked input value
 */
data class LinkedValue(
    val inputName: String,
    val sourceNodeId: String,
    val sourceTitle: String,
    val sourceOutput: String  // e.g., "STRING", "INT"
)
