/*
 * Rebuilds a mutable graph's group list after nodes go: each group loses the given ids, empty
 * groups are dropped, and the list is cleared and refilled in place, keeping its order.
 */
package sh.hnet.comfychair.workflow

/** Group membership edits on a [MutableWorkflowGraph]. */
object GroupManager {
    /** Drops [nodeIds] from every group; a group left without members goes. */
    fun removeNodesFromGroups(graph: MutableWorkflowGraph, nodeIds: Set<String>) {
        val updated = graph.groups.mapNotNull { group ->
            val members = group.memberNodeIds - nodeIds
            if (members.isEmpty()) null else group.copy(memberNodeIds = members)
        }
        graph.groups.clear()
        graph.groups.addAll(updated)
    }
}
