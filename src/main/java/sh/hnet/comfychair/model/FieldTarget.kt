/*
 * Identifies one input on a node by pairing the node id with the input name.
 */
package sh.hnet.comfychair.model

data class FieldTarget(
    val nodeId: String,
    val input: String
)
