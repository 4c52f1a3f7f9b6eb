package sh.hnet.comfychair.workflow

/**
 * A parsed workflow: nodes, the links between them, groups and notes of the level shown.
 *
 * [subgraphs] is the JSON text of the subgraph definitions the level may use (null when there are
 * none). [mappedFields] maps (nodeId, input) to the app field key whose `{{key}}` placeholder the
 * input holds.
 */
data class WorkflowGraph(
    val nodes: List<WorkflowNode>,
    val edges: List<WorkflowEdge>,
    val groups: List<WorkflowGroup> = emptyList(),
    val notes: List<WorkflowNote> = emptyList(),
    val subgraphs: String? = null,
    val mappedFields: Map<Pair<String, String>, String> = emptyMap(),
) {
    /** A mutable copy for editing operations. */
    fun toMutable(): MutableWorkflowGraph = MutableWorkflowGraph(
        nodes.toMutableList(), edges.toMutableList(), groups.toMutableList(), notes.toMutableList(),
        subgraphs, mappedFields.toMutableMap(),
    )
}
