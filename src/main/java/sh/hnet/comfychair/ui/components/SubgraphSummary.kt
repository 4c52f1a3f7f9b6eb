package sh.hnet.comfychair.ui.components

/** Minimal subgraph metadata. */
data class SubgraphSummary(val name: String?, val nodeCount: Int, val labels: Map<String, String>)
