/*
 * Groups a workflow graph with its bounds and node definitions, and adds the rendered groups it
 * derives when constructed.
 */
package sh.hnet.comfychair.ui.components

import sh.hnet.comfychair.workflow.GraphBounds
import sh.hnet.comfychair.workflow.NodeTypeDefinition
import sh.hnet.comfychair.workflow.RenderedGroup
import sh.hnet.comfychair.workflow.WorkflowGraph
import sh.hnet.comfychair.workflow.WorkflowLayoutEngine

/** Graph with its bounds, node definitions and rendered groups computed on construction. */
internal class PreparedGraph(
    val graph: WorkflowGraph,
    val bounds: GraphBounds,
    val nodeDefinitions: Map<String, NodeTypeDefinition>,
) {
    /**
     * A new WorkflowLayoutEngine derives the groups from the graph's groups, nodes and notes.
     */
    val renderedGroups: List<RenderedGroup> = WorkflowLayoutEngine()
        .calculateRenderedGroups(graph.groups, graph.nodes, graph.notes)
}
