/*
 * Turns workflow JSON into the node-and-edge graph that the editor draws. parse reads the node
 * table once. Each input becomes either a connection, which also yields an edge, or a literal,
 * which may be recorded as a mapped field. Output slots are then sized from the links that read
 * them, and edges from unknown sources are dropped. Groups, notes and subgraph definitions are
 * read from the root beside the nodes. No state is kept between calls except the flatten flag.
 */
package sh.hnet.comfychair.workflow

import org.json.JSONArray
import org.json.JSONObject
import sh.hnet.comfychair.util.DebugLogger

/**
 * Reads a workflow into a [WorkflowGraph]: the app's format (a `nodes` object beside `notes`,
 * `groups` and `subgraphs`) or a plain API-format prompt (the node table itself).
 *
 * With [flattenSubgraphs] every subgraph instance is inlined first ([Subgraphs.flatten]), so the
 * graph holds only real node types; without it one level is read, instances included, and the
 * definitions are kept as [WorkflowGraph.subgraphs].
 */
class WorkflowParser(private val flattenSubgraphs: Boolean = true) {

    /** Parses [json]; [fileName] and [folderPath] only name the source in the log. */
    fun parse(json: String, fileName: String = "", folderPath: String = ""): WorkflowGraph {
        var root = JSONObject(json)
        if (flattenSubgraphs) root = Subgraphs.flatten(root)
        // Null when the root carries no definitions; every node then counts as a plain node.
        val definitions = Subgraphs.definitionsOf(root)
        // A `nodes` object marks the app's format; otherwise the root itself is the table of
        // nodes.
        val table = root.optJSONObject("nodes") ?: root

        val edges = mutableListOf<WorkflowEdge>()
        val mappedFields = LinkedHashMap<Pair<String, String>, String>()
        // Only entries that are objects with a class_type count as nodes, so other top-level keys
        // holding arrays or strings are passed over.
        val ids = table.keys().asSequence().filter { table.optJSONObject(it)?.has("class_type") == true }.toList()
        val nodes = ids.map { id ->
            val node = table.getJSONObject(id)
            val classType = node.optString("class_type")
            val inputs = LinkedHashMap<String, InputValue>()
            node.optJSONObject("inputs")?.let { values ->
                for (name in values.keys()) {
                    val value = values.opt(name)
                    when {
                        // A null input gets no entry at all, neither a literal nor an edge.
                        value == null || value == JSONObject.NULL -> continue
                        // A link is a two-entry array: ["1", 1] becomes a connection to output 1
                        // of node "1", and an edge from there to this input.
                        isLink(value) -> {
                            val link = value as JSONArray
                            inputs[name] = InputValue.Connection(link.getString(0), link.getInt(1))
                            edges.add(WorkflowEdge(link.getString(0), link.getInt(1), id, name))
                        }
                        else -> {
                            inputs[name] = InputValue.Literal(value)
                            // A literal is recorded only when the registry knows it as a template
                            // key, keyed by node id and input name.
                            TemplateKeyRegistry.keyOf(value)?.let { mappedFields[id to name] = it }
                        }
                    }
                }
            }
            val meta = node.optJSONObject("_meta")
            val position = meta?.optJSONArray("position")
            // A class type that names a definition makes the node an instance; its title then
            // falls back to the definition's name before the class type.
            val instance = definitions?.has(classType) == true
            // Any mode other than 2 and 4 leaves the node neither bypassed nor muted, and so does
            // a missing mode, read as 0.
            val mode = node.optInt("mode", 0)
            WorkflowNode(
                id = id,
                classType = classType,
                title = meta?.optString("title")?.takeIf { it.isNotEmpty() }
                    ?: definitions?.takeIf { instance }?.let { SubgraphLevels.nameOf(it, classType) }
                    ?: classType,
                category = if (instance) NodeCategory.SUBGRAPH else nodeCategoryOf(classType),
                inputs = sortInputsForLayout(inputs),
                x = position?.optDouble(0)?.toFloat() ?: 0f,
                y = position?.optDouble(1)?.toFloat() ?: 0f,
                isBypassed = mode == MODE_BYPASS,
                isMuted = mode == MODE_MUTE,
                isSubgraphInstance = instance,
                hasManualPosition = position != null && position.length() >= 2,
            )
        }
        // Without a registry, a node's outputs reach up to the highest slot any link reads.
        val highest = edges.groupBy { it.sourceNodeId }.mapValues { (_, out) -> out.maxOf { it.sourceOutputIndex } }
        // Example: a node read at slots 0 and 2 gets three outputs, output_0 to output_2, all
        // typed "*"; a node that nothing reads gets none.
        val withOutputs = nodes.map { node ->
            val count = (highest[node.id] ?: -1) + 1
            node.copy(outputs = (0 until count).map { OutputSlot("*", "output_$it") })
        }
        // Edges are built only from nodes' own inputs, so their targets are always known. A link
        // whose source id is not a node is dropped here, though the input keeps its connection.
        val known = ids.toSet()
        val graph = WorkflowGraph(
            nodes = withOutputs,
            edges = edges.filter { it.sourceNodeId in known },
            groups = objects(root.optJSONArray("groups")).map { group ->
                val members = group.optJSONArray("member_nodes") ?: JSONArray()
                WorkflowGroup(
                    group.optInt("id"),
                    group.optString("title"),
                    (0 until members.length()).map { members.optString(it) }.toSet(),
                )
            },
            notes = objects(root.optJSONArray("notes")).map { note ->
                val position = note.optJSONArray("position")
                // Notes take their position as nodes do: at least two entries mark a manual
                // position.
                WorkflowNote(
                    id = note.optInt("id"),
                    title = note.optString("title"),
                    content = note.optString("content"),
                    x = position?.optDouble(0)?.toFloat() ?: 0f,
                    y = position?.optDouble(1)?.toFloat() ?: 0f,
                    hasManualPosition = position != null && position.length() >= 2,
                )
            },
            subgraphs = definitions?.toString(),
            mappedFields = mappedFields,
        )
        DebugLogger.d(TAG, "Parsed $folderPath/$fileName: ${graph.nodes.size} nodes, ${graph.edges.size} links")
        return graph
    }

    companion object {
        private const val TAG = "WorkflowParser"

        /** ComfyUI node modes. */
        const val MODE_MUTE = 2
        /**
         * Matched exactly against a node's mode; any other value sets neither flag.
         */
        const val MODE_BYPASS = 4
    }
}
