package sh.hnet.comfychair.workflow

/** One subgraph level on the editor's path: its name, node count and how often it is used. */
data class SubgraphLevelInfo(
    val name: String,
    val nodeCount: Int,
    val usedCount: Int,
)
