/*
 * Rebuilds the whole document from a deep copy of base when base has a nodes object, and otherwise
 * from an empty object. Each node starts from its old entry. Its inputs are rebuilt from the
 * graph, with an edge winning over a literal, and its _meta and mode are refreshed. Nodes gone
 * from the graph drop out because the node table is built new. Groups, notes and subgraphs are
 * then rewritten whole, and a key left empty is removed.
 */
package sh.hnet.comfychair.viewmodel

import org.json.JSONArray
import org.json.JSONObject
import sh.hnet.comfychair.workflow.InputValue
import sh.hnet.comfychair.workflow.WorkflowGraph
import sh.hnet.comfychair.workflow.WorkflowParser

/**
 * Writes a [WorkflowGraph] back into the app's workflow format: a `nodes` object (class type,
 * inputs with links from the graph's edges, title and, for placed nodes, position in `_meta`, and
 * the bypass/mute mode), beside `groups`, `notes` and `subgraphs`. Whatever else [base] holds
 * (defaults, custom fields, field labels, a level's name, a node's promoted inputs) is kept.
 */
class WorkflowGraphSerializer(var base: JSONObject? = null) {

    fun serializeWithWrapper(graph: WorkflowGraph): String = serialize(graph).toString()

    fun serialize(graph: WorkflowGraph): JSONObject {
        // A plain API prompt has its node table at the root and nothing else worth keeping.
        val baseNodes = base?.optJSONObject("nodes")
        val root = if (baseNodes != null) JSONObject(base.toString()) else JSONObject()
        val nodes = JSONObject()
        for (node in graph.nodes) {
            // A copy of the node's old entry, so keys this method never writes survive and base
            // itself is not changed.
            val out = baseNodes?.optJSONObject(node.id)?.let { JSONObject(it.toString()) } ?: JSONObject()
            // One edge per input name: if two edges target the same input, associateBy keeps the
            // last one.
            val links = graph.edges.filter { it.targetNodeId == node.id }.associateBy { it.targetInputName }
            val inputs = JSONObject()
            for ((name, value) in node.inputs) {
                val link = links[name]
                when {
                    // A linked input is written as [sourceNodeId, outputIndex]; an input that is
                    // neither linked nor a Literal is left out.
                    link != null -> inputs.put(name, JSONArray().put(link.sourceNodeId).put(link.sourceOutputIndex))
                    value is InputValue.Literal -> inputs.put(name, value.value)
                }
            }
            // Edges into inputs the node does not list are still written, so no link is lost.
            links.filterKeys { it !in node.inputs }.forEach { (name, link) ->
                inputs.put(name, JSONArray().put(link.sourceNodeId).put(link.sourceOutputIndex))
            }
            val meta = out.optJSONObject("_meta") ?: JSONObject()
            meta.put("title", node.title)
            if (node.hasManualPosition) {
                meta.put("position", JSONArray().put(node.x.toDouble()).put(node.y.toDouble()))
            } else {
                // Removing it keeps a position from base from outliving manual placement.
                meta.remove("position")
            }
            out.put("class_type", node.classType).put("inputs", inputs).put("_meta", meta)
            when {
                // Bypass is checked first, so a node both bypassed and muted is saved as bypassed;
                // with neither flag, an old mode is cleared.
                node.isBypassed -> out.put("mode", WorkflowParser.MODE_BYPASS)
                node.isMuted -> out.put("mode", WorkflowParser.MODE_MUTE)
                else -> out.remove("mode")
            }
            nodes.put(node.id, out)
        }
        root.put("nodes", nodes)

        val groups = JSONArray()
        graph.groups.forEach { group ->
            groups.put(
                JSONObject().put("id", group.id).put("title", group.title)
                    .put("member_nodes", JSONArray(group.memberNodeIds.toList()))
            )
        }
        val notes = JSONArray()
        graph.notes.forEach { note ->
            val out = JSONObject().put("id", note.id).put("title", note.title).put("content", note.content)
            if (note.hasManualPosition) out.put("position", JSONArray().put(note.x.toDouble()).put(note.y.toDouble()))
            notes.put(out)
        }
        if (groups.length() > 0) root.put("groups", groups) else root.remove("groups")
        if (notes.length() > 0) root.put("notes", notes) else root.remove("notes")
        // Subgraphs text that fails to parse counts as none, so the key, and any base copy of it,
        // is removed.
        val subgraphs = graph.subgraphs?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (subgraphs != null && subgraphs.length() > 0) root.put("subgraphs", subgraphs) else root.remove("subgraphs")
        return root
    }
}
