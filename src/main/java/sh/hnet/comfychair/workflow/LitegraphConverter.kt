/*
 * convert gathers the subgraph definitions by id and runs one Level over the top graph and one per
 * definition. It then adds each definition's boundary ports and lets Subgraphs.absorb move
 * promoted values. A Level first reads all links into a map, since node conversion and sourceOf
 * follow links through Reroute and PrimitiveNode nodes. It then turns nodes and notes into app
 * entries and gathers each group's members by the centres of their boxes. Every Level writes to
 * one conversionNotes list, which convert clears first, so one instance must not run two
 * conversions at once.
 */
package sh.hnet.comfychair.workflow

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads a workflow saved by ComfyUI's graph editor (the UI format: `nodes` and `links` arrays,
 * subgraphs under `definitions.subgraphs`) into the app's format, the inverse of [ComfyUiExporter].
 *
 * Widget values are named through the node types [lookup] knows (else through the widget names
 * the nodes list, or the `widgets_values_named` the app's export writes). Editor-only nodes are
 * resolved: a Reroute passes its source on, a PrimitiveNode's value goes into the inputs it feeds,
 * a Note becomes a note. Everything that could not be carried over is told in [Result.notes].
 */
class LitegraphConverter(private val lookup: (String) -> NodeTypeDefinition?) {

    /** The converted workflow (app format) and the conversion notes. */
    class Result(val workflow: JSONObject, val notes: List<String>)

    /**
     * Filled by every Level during one convert call and handed out as a copy in the Result.
     */
    private val conversionNotes = mutableListOf<String>()

    fun convert(ui: JSONObject): Result {
        conversionNotes.clear()
        val definitions = JSONObject()
        /**
         * Keyed by the definition's id; a later definition with the same id replaces the earlier
         * one.
         */
        objects(ui.optJSONObject("definitions")?.optJSONArray("subgraphs")).forEach { definitions.put(it.optString("id"), it) }
        val out = JSONObject()
        /**
         * The top level's notes and groups are written even when they are empty arrays.
         */
        val top = Level(ui, definitions).also { it.convert() }
        out.put("nodes", top.nodes)
        out.put("notes", top.notes)
        out.put("groups", top.groups)
        if (definitions.length() > 0) {
            val subgraphs = JSONObject()
            for (id in definitions.keys()) {
                val definition = definitions.getJSONObject(id)
                // Each definition gets the same definitions map, so an instance nested inside a
                // subgraph is recognised too.
                val level = Level(definition, definitions).also { it.convert() }
                // Input port i lists the interior [nodeId, inputName] pairs it feeds, from
                // portTargets, or an empty array; a port without a type gets "*". Output port i
                // gets source when outputSources holds a link array, input when it holds an Int (a
                // pass-through of a boundary input), and neither key otherwise.
                subgraphs.put(id, JSONObject()
                    .put("name", definition.optString("name", id))
                    .put("inputs", JSONArray(objects(definition.optJSONArray("inputs")).mapIndexed { i, port ->
                        JSONObject().put("name", port.optString("name")).put("type", port.optString("type", "*"))
                            .put("targets", JSONArray(level.portTargets[i].orEmpty().map { JSONArray().put(it.first).put(it.second) }))
                    }))
                    .put("outputs", JSONArray(objects(definition.optJSONArray("outputs")).mapIndexed { i, port ->
                        JSONObject().put("name", port.optString("name")).put("type", port.optString("type", "*")).also { o ->
                            when (val source = level.outputSources[i]) {
                                is JSONArray -> o.put("source", source)
                                is Int -> o.put("input", source)
                            }
                        }
                    }))
                    .put("nodes", level.nodes)
                    .put("notes", level.notes)
                    .put("groups", level.groups))
            }
            out.put(Subgraphs.KEY, subgraphs)
            // Promoted widget values move into the definitions, as the app stores them.
            Subgraphs.absorb(out)
        }
        return Result(out, conversionNotes.toList())
    }

    /** One level: the top graph or one subgraph definition. */
    private inner class Level(private val source: JSONObject, private val definitions: JSONObject) {
        /**
         * What the Level produces, read by the outer convert once this Level's convert has run.
         */
        val nodes = JSONObject()
        val notes = JSONArray()
        val groups = JSONArray()

        /** Boundary input index to the interior inputs it feeds (definitions only). */
        val portTargets = HashMap<Int, MutableList<Pair<String, String>>>()

        /** Boundary output index to its source link, or the index of the input it passes on. */
        val outputSources = HashMap<Int, Any>()

        /**
         * Keyed by the node id as text, the form link ends are looked up in; a node without an id
         * lands under "0", and of two nodes with one id the later wins.
         */
        private val uiNodes = objects(source.optJSONArray("nodes")).associateBy { it.optInt("id").toString() }
        /**
         * Link id to [origin, originSlot, target, targetSlot]; insertion order keeps the file's
         * order for the boundary pass.
         */
        private val links = LinkedHashMap<Int, IntArray>()

        fun convert() {
            // Must come first: convertNode resolves inputs through links, and portTargets and
            // outputSources are only filled here.
            readLinks()
            val positions = HashMap<String, FloatArray>()
            for ((id, node) in uiNodes) {
                val type = node.optString("type")
                val pos = node.optJSONArray("pos")
                val size = node.optJSONArray("size")
                // The box is x, y, width, height; a missing pos or size counts as 0.
                val box = floatArrayOf(
                    pos?.optDouble(0)?.toFloat() ?: 0f, pos?.optDouble(1)?.toFloat() ?: 0f,
                    size?.optDouble(0)?.toFloat() ?: 0f, size?.optDouble(1)?.toFloat() ?: 0f,
                )
                when (type) {
                    in NOTE_TYPES -> {
                        notes.put(JSONObject().put("id", id.toInt()).put("title", node.optString("title", "Note"))
                            .put("content", node.optJSONArray("widgets_values")?.optString(0).orEmpty())
                            .put("position", position(box)))
                        // Notes are placed under their member id so the group pass below can take
                        // them in as members.
                        positions[WorkflowNote.noteIdToMemberId(id.toInt())] = box
                    }
                    // Reroute and PrimitiveNode nodes are not output; sourceOf resolves links that
                    // pass through them.
                    REROUTE, PRIMITIVE -> Unit
                    else -> {
                        nodes.put(id, convertNode(id, node, type, box))
                        positions[id] = box
                    }
                }
            }
            uiNodes.values.count { it.optString("type") == REROUTE }.takeIf { it > 0 }
                ?.let { conversionNotes.add("$it reroute node(s) removed; their links now run directly") }
            uiNodes.values.count { it.optString("type") == PRIMITIVE }.takeIf { it > 0 }
                ?.let { conversionNotes.add("$it primitive node(s) removed; their values now stand in the inputs they fed") }
            for (group in objects(source.optJSONArray("groups"))) {
                val bounds = group.optJSONArray("bounding") ?: continue
                val (gx, gy) = bounds.optDouble(0).toFloat() to bounds.optDouble(1).toFloat()
                val (gw, gh) = bounds.optDouble(2).toFloat() to bounds.optDouble(3).toFloat()
                // A box belongs to a group when its centre lies inside the group's bounds, edges
                // included. For example, pos (100, 100) and size (200, 80) give centre (200, 140),
                // which lies inside a group at (0, 0) sized 400 by 300. One box can fall in
                // several groups.
                val members = positions.filter { (_, b) ->
                    val (cx, cy) = b[0] + b[2] / 2f to b[1] + b[3] / 2f
                    cx in gx..(gx + gw) && cy in gy..(gy + gh)
                }.keys
                if (members.isEmpty()) {
                    conversionNotes.add("Group \"${group.optString("title")}\" holds no node and was dropped")
                    continue
                }
                // A group without an id takes the count of groups kept so far plus one, so a third
                // kept group without an id gets 3.
                groups.put(JSONObject().put("id", group.optInt("id", groups.length() + 1))
                    .put("title", group.optString("title", "Group")).put("member_nodes", JSONArray(members.toList())))
            }
        }

        /** Links as [origin, originSlot, target, targetSlot], from arrays (top level) or objects (definitions). */
        private fun readLinks() {
            // Without links nothing is connected and no boundary entries are made.
            val array = source.optJSONArray("links") ?: return
            for (i in 0 until array.length()) {
                val link = array.opt(i)
                // The array form is read by its first five entries, the object form by name;
                // anything else is skipped.
                val fields = when (link) {
                    is JSONArray -> IntArray(5) { link.optInt(it) }
                    is JSONObject -> intArrayOf(link.optInt("id"), link.optInt("origin_id"), link.optInt("origin_slot"),
                        link.optInt("target_id"), link.optInt("target_slot"))
                    else -> continue
                }
                // A later link with the same id replaces the earlier one.
                links[fields[0]] = fields.copyOfRange(1, 5)
            }
            // Boundary links of a definition become port targets and output sources.
            for ((id, link) in links) {
                when {
                    // From the boundary input to an interior node: link[1] is the boundary input
                    // index, and the target input's name comes from the target node's inputs at
                    // link[3]. A link straight through to the output is left to the next case.
                    link[0] == INPUT_NODE_ID && link[2] != OUTPUT_NODE_ID -> {
                        val target = uiNodes[link[2].toString()] ?: continue
                        val name = target.optJSONArray("inputs")?.optJSONObject(link[3])?.optString("name") ?: continue
                        portTargets.getOrPut(link[1]) { mutableListOf() }.add(link[2].toString() to name)
                    }
                    // Into the boundary output: a pass-through from the boundary input records
                    // that input's index, anything else its resolved source; an unresolvable
                    // source records nothing.
                    link[2] == OUTPUT_NODE_ID ->
                        outputSources[link[3]] = if (link[0] == INPUT_NODE_ID) link[1] else sourceOf(id) ?: continue
                }
            }
        }

        /** What link [linkId] carries: a link array, a primitive's value, or null when lost. */
        private fun sourceOf(linkId: Int, depth: Int = 0): Any? {
            val link = links[linkId] ?: return null
            // Values arriving through the boundary input are not resolved here; portTargets
            // carries them.
            if (link[0] == INPUT_NODE_ID) return null
            val origin = uiNodes[link[0].toString()]
            // A Reroute is followed through the link of its first input, up to MAX_DEPTH hops, so
            // a reroute loop ends in null, as does an unconnected Reroute. A PrimitiveNode yields
            // its first widget value, which then stands in the fed input directly.
            return when (origin?.optString("type")) {
                null -> {
                    conversionNotes.add("Link $linkId comes from a missing node and was dropped")
                    null
                }
                REROUTE -> origin.optJSONArray("inputs")?.optJSONObject(0)?.optInt("link", -1)
                    ?.takeIf { it >= 0 && depth < MAX_DEPTH }?.let { sourceOf(it, depth + 1) }
                PRIMITIVE -> origin.optJSONArray("widgets_values")?.opt(0)
                else -> JSONArray().put(link[0].toString()).put(link[1])
            }
        }

        private fun convertNode(id: String, node: JSONObject, type: String, box: FloatArray): JSONObject {
            val inputs = JSONObject()
            val promoted = JSONArray()
            // A type that names a definition id marks a subgraph instance.
            val definition = definitions.optJSONObject(type)
            if (definition != null) {
                // A subgraph instance: its proxy widgets pair with its widget values.
                val proxies = node.optJSONObject("properties")?.optJSONArray("proxyWidgets")
                val values = node.optJSONArray("widgets_values")
                for (i in 0 until (proxies?.length() ?: 0)) {
                    val proxy = proxies!!.optJSONArray(i) ?: continue
                    val value = values?.opt(i) ?: continue
                    // Each proxy is [nodeId, widgetName]. A node id of "-1" keeps the bare widget
                    // name, and any other gives "nodeId/widgetName", so ["12", "seed"] becomes
                    // "12/seed". Values pair with proxies by index, and a missing value skips its
                    // proxy.
                    val key = if (proxy.optString(0) == "-1") proxy.optString(1) else "${proxy.optString(0)}/${proxy.optString(1)}"
                    inputs.put(key, value)
                    if (Subgraphs.isPromotedKey(key)) promoted.put(key)
                }
            } else {
                widgetValues(node, type).forEach { (name, value) -> inputs.put(name, value) }
            }
            for (input in objects(node.optJSONArray("inputs"))) {
                // Inputs without a link, or with a null one, keep their widget value.
                val linkId = input.optInt("link", -1).takeIf { input.has("link") && !input.isNull("link") } ?: continue
                val link = links[linkId]
                // Inputs fed from the boundary are left out here; portTargets records them.
                if (link != null && link[0] == INPUT_NODE_ID) continue
                // A linked input replaces the widget value of the same name.
                sourceOf(linkId)?.let { inputs.put(input.optString("name"), it) }
            }
            val out = JSONObject().put("class_type", type).put("inputs", inputs)
            val meta = JSONObject().put("position", position(box))
            // An empty title is not written.
            node.optString("title").takeIf { it.isNotEmpty() }?.let { meta.put("title", it) }
            out.put("_meta", meta)
            // Mode 0 is omitted; any other mode is copied unchanged.
            node.optInt("mode", 0).takeIf { it != 0 }?.let { out.put("mode", it) }
            if (promoted.length() > 0) out.put(Subgraphs.PROMOTED_KEY, promoted)
            return out
        }

        /** The node's widget values by input name. */
        private fun widgetValues(node: JSONObject, type: String): Map<String, Any> {
            // An object-form widgets_values is used first, then widgets_values_named; both already
            // carry names.
            val named = node.optJSONObject("widgets_values") ?: node.optJSONObject("widgets_values_named")
            if (named != null) {
                // Companion widgets (seed control, upload button) are no inputs unless declared.
                val declared = lookup(type)?.inputs.orEmpty().map { it.name }
                return named.keys().asSequence().filter { it !in COMPANION_WIDGETS || it in declared }.associateWith { named.get(it) }
            }
            val values = node.optJSONArray("widgets_values") ?: return emptyMap()
            if (values.length() == 0) return emptyMap()
            val result = LinkedHashMap<String, Any>()
            var next = 0
            // Hands out values in order and returns null once they run out, which ends walk.
            fun take(): Any? = if (next < values.length()) values.opt(next++) else null
            fun walk(defs: List<InputDefinition>, path: String) {
                for (port in defs) {
                    // Container types and plain socket inputs hold no widget value and consume
                    // none.
                    if (port.type in CONTAINER_TYPES || !(port.isWidget || port.socketless)) continue
                    // return leaves only the current walk call; the callers' loops then find no
                    // more values either.
                    val value = take() ?: return
                    result[path + port.name] = value
                    // A combo value with dynamic options adds the inputs it selects, walked at
                    // once under a dotted prefix: port a set to x whose options list b gives the
                    // key a.b.
                    port.dynamicOptions?.get(value as? String)?.let { walk(it, "${path + port.name}.") }
                    // Companion widgets saved after a value carry nothing of their own.
                    if (port.controlAfterGenerate && values.opt(next) in CONTROL_VALUES) next++
                    if (port.upload && values.opt(next) in UPLOAD_VALUES) next++
                }
            }
            val definition = lookup(type)
            if (definition != null) {
                walk(definition.inputs, "")
            } else {
                // Without the type, the widget inputs the node lists name the values in order.
                val widgets = objects(node.optJSONArray("inputs")).filter { it.has("widget") }.map { it.optString("name") }
                // Without a definition the node's widget-linked inputs give the names; with none
                // of those, the values cannot be named at all.
                if (widgets.isEmpty()) {
                    conversionNotes.add("Node $type (${node.optInt("id")}) is unknown: its widget values were dropped")
                    return emptyMap()
                }
                widgets.forEach { name -> take()?.let { result[name] = it } }
                conversionNotes.add("Node $type (${node.optInt("id")}) is unknown: its widget values were read by position")
            }
            // Leftover values are only reported when the type was known, since positional reading
            // already has its own note.
            if (next < values.length() && definition != null) {
                conversionNotes.add("Node $type (${node.optInt("id")}): ${values.length() - next} widget value(s) left unread")
            }
            return result
        }

        /**
         * Dividing by SCALE turns canvas units into app units: x = 300 gives 400.
         */
        private fun position(box: FloatArray) = JSONArray().put((box[0] / SCALE).toDouble()).put((box[1] / SCALE).toDouble())
    }

    private companion object {
        const val REROUTE = "Reroute"
        const val PRIMITIVE = "PrimitiveNode"
        val NOTE_TYPES = setOf("Note", "MarkdownNote")
        /**
         * Ids that links use for a definition's boundary input and output nodes.
         */
        const val INPUT_NODE_ID = -10
        const val OUTPUT_NODE_ID = -20
        /**
         * Limit on Reroute hops in sourceOf.
         */
        const val MAX_DEPTH = 64

        /** Desktop canvas units per app graph unit (see [ComfyUiExporter]). */
        const val SCALE = 0.75f
        /**
         * Values a seed control widget saves after its number; walk skips one when it follows a
         * port marked controlAfterGenerate.
         */
        val CONTROL_VALUES = setOf("fixed", "increment", "decrement", "randomize")
        /**
         * Values an upload widget saves after its file name, skipped the same way for upload
         * ports.
         */
        val UPLOAD_VALUES = setOf("image", "video")
        val COMPANION_WIDGETS = setOf("control_after_generate", "upload")
        /**
         * Input types walk passes over without taking a value.
         */
        val CONTAINER_TYPES = setOf("COMFY_AUTOGROW_V3", "COMFY_DYNAMICGROUP_V3")
    }
}
