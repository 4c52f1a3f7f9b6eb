package sh.hnet.comfychair.util

import sh.hnet.comfychair.workflow.GroupManager
import sh.hnet.comfychair.workflow.MutableWorkflowGraph
import sh.hnet.comfychair.workflow.WorkflowGraph

/**
 * Utility functions and data classes for graph mutation operations.
 *
 * This file provides helpers for:
 * - Duplicating nodes with ID remapping
 * - Generating unique node IDs
 * - Deleting nodes and their edges
 */

/** Result of a duplication operation */
data class DuplicationResult(
    val newNodeIds: Set<String>,
    val idMapping: Map<String, String>  // oldId -> newId
)

object GraphMutationUtils {

    /**
     * Duplicate the given nodes and their internal edges into the mutable graph.
     * Returns the set of newly created node IDs and the old->new ID mapping.
     */
    fun duplicateNodes(
        graph: MutableWorkflowGraph,
        nodeIds: Set<String>,
        offset: androidx.compose.ui.geometry.Offset = androidx.compose.ui.geometry.Offset(50f, 50f),
        idGenerator: () -> String
    ): DuplicationResult {
        // IDs not present in the graph are ignored; if none match, nothing is added.
        val nodesToDup = graph.nodes.filter { it.id in nodeIds }
        if (nodesToDup.isEmpty()) return DuplicationResult(emptySet(), emptyMap())

        val idMap = mutableMapOf<String, String>()
        // idGenerator runs once per node and must give a distinct unused ID on each call. The
        // copies only join graph.nodes at the end, so an ID computed from graph.nodes alone would
        // repeat.
        val newNodes = nodesToDup.map { node ->
            val newId = idGenerator()
            idMap[node.id] = newId
            node.copy(
                id = newId,
                x = node.x + offset.x,
                y = node.y + offset.y
            )
        }
        // Duplicate edges where both source and target are in the selection
        val newEdges = graph.edges
            .filter { it.sourceNodeId in nodeIds && it.targetNodeId in nodeIds }
            .map { edge ->
                edge.copy(
                    sourceNodeId = idMap[edge.sourceNodeId] ?: edge.sourceNodeId,
                    targetNodeId = idMap[edge.targetNodeId] ?: edge.targetNodeId
                )
            }

        // Only edges with both ends selected are copied, so the duplicates keep no links to nodes
        // outside the selection.
        graph.nodes.addAll(newNodes)
        graph.edges.addAll(newEdges)
        return DuplicationResult(newNodeIds = newNodes.map { it.id }.toSet(), idMapping = idMap)
    }

    /**
     * Generate a unique node ID that doesn't collide with existing numeric IDs.
     * Uses a simple incrementing numeric ID strategy.
     */
    fun generateUniqueNodeId(graph: WorkflowGraph): String {
        // Find the highest numeric ID if IDs are numeric
        val maxNumericId = graph.nodes
            .mapNotNull { it.id.toIntOrNull() }
            .maxOrNull() ?: 0

        // Non-numeric IDs are ignored: IDs "3", "7" and "a" give "8", and a graph with no numeric
        // IDs gives "1".
        return (maxNumericId + 1).toString()
    }

    /**
     * Generate a unique node ID for mutable graph.
     */
    fun generateUniqueNodeId(graph: MutableWorkflowGraph): String {
        val maxNumericId = graph.nodes
            .mapNotNull { it.id.toIntOrNull() }
            .maxOrNull() ?: 0

        return (maxNumericId + 1).toString()
    }

    /**
     * Delete nodes and any edges attached to them, also scrub from group membership.
     */
    fun deleteNodes(graph: MutableWorkflowGraph, nodeIds: Set<String>): Boolean {
        if (nodeIds.isEmpty()) return false

        // Remove nodes from groups first
        GroupManager.removeNodesFromGroups(graph, nodeIds)

        // Remove the nodes themselves
        val anyRemoved = graph.nodes.removeAll { it.id in nodeIds }

        // Remove attached edges
        graph.edges.removeAll { it.sourceNodeId in nodeIds || it.targetNodeId in nodeIds }

        // True only if at least one node was removed; attached edges are scrubbed either way.
        return anyRemoved
    }
}
