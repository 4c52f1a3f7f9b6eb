package sh.hnet.comfychair.ui.components

/** Stable identity for one wire. */
internal data class EdgeKey(
    val sourceNodeId: String,
    val sourceOutputIndex: Int,
    val targetNodeId: String,
    val targetInputName: String,
)
