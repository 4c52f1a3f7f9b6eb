package sh.hnet.comfychair.ui.components

/** Stable identity for one wire. */
private data class EdgeKey(
    val sourceNodeId: String,
    val sourceOutputIndex: Int,
    val targetNodeId: String,
    val targetInputName: String,
)
