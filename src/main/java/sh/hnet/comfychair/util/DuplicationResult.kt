package sh.hnet.comfychair.util

/**
 * Result of a duplication operation.
 *
 * @param newNodeIds IDs of the newly created nodes
 * @param idMapping Map of old node ID to new node ID
 */
data class DuplicationResult(
    val newNodeIds: Set<String>,
    val idMapping: Map<String, String>
)
