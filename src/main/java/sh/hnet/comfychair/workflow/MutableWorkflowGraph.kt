/*
 * Holds a workflow graph's parts in mutable lists and a mutable map so editing code can change
 * them in place, then freezes them back into a WorkflowGraph.
 */
package sh.hnet.comfychair.workflow

/** The editable form of a [WorkflowGraph]; [toGraph] freezes it again. */
class MutableWorkflowGraph(
    val nodes: MutableList<WorkflowNode> = mutableListOf(),
    val edges: MutableList<WorkflowEdge> = mutableListOf(),
    val groups: MutableList<WorkflowGroup> = mutableListOf(),
    val notes: MutableList<WorkflowNote> = mutableListOf(),
    var subgraphs: String? = null,
    val mappedFields: MutableMap<Pair<String, String>, String> = mutableMapOf(),
) {
    /**
     * Every collection is copied, so later edits to this object never reach a graph already
     * returned.
     */
    fun toGraph(): WorkflowGraph =
        WorkflowGraph(nodes.toList(), edges.toList(), groups.toList(), notes.toList(), subgraphs, mappedFields.toMap())
}
