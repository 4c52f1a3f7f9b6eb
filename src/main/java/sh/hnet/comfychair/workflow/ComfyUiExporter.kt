package sh.hnet.comfychair.workflow

import org.json.JSONArray
import org.json.JSONObject
import sh.hnet.comfychair.util.ConnectionValidator
import sh.hnet.comfychair.util.DebugLogger
import java.util.UUID

/**
 * Writes a workflow document in ComfyUI's saved workflow format,
 * sub-graph definitions included.
 */
class ComfyUiExporter(
    private val lookup: (String) -> NodeTypeDefinition?,

    /** Positions [x, y, width, height] by member id for a document. */
    private val layout: (JSONObject) -> Map<String, FloatArray>,
) {

    /** Whether an input's value is written into widgets_values. */
    private val InputDefinition.savesValue: Boolean
        get() = isWidget || socketless

    /** Export a snapshot document to a fresh desktop workflow object. */
    fun export(root: JSONObject): JSONObject {
        // Parsing the text form gives an independent copy. Promotion, primitive nodes and the
        // temporary __id keys then never touch the caller's document.
        val doc = JSONObject(root.toString())
        val defs = Subgraphs.definitionsOf(doc)
        // Promotion runs before materialization, so values promoted into a sub-graph's interior
        // are seen by the socket pass below.
        defs?.let { promoteNested(doc, it) }
        // The top level has no boundary ports, so nothing is exempt.
        materializeSocketValues(doc.optJSONObject("nodes"), emptySet())
        defs?.keys()?.forEach { id ->
            val definition = defs.optJSONObject(id) ?: return@forEach
            // These (interior node, input) pairs are fed by a boundary port and keep their plain
            // values. If they became primitive links, sharedValueOf would skip them and the
            // sub-graph node would lose its widget value.
            val fed = definition.optJSONArray("inputs").objects().flatMap { input ->
                val targets = input.optJSONArray("targets") ?: JSONArray()
                (0 until targets.length()).mapNotNull { index ->
                    targets.optJSONArray(index)?.let { it.optString(0) to it.optString(1) }
                }
            }.toSet()
            materializeSocketValues(definition.optJSONObject("nodes"), fed)
        }
        val level = Level(doc, defs, false)
        val nodes = writeLevel(level)

        val result = JSONObject()
        // Every export gets a new random id, so two exports of one snapshot differ.
        result.put("id", UUID.randomUUID().toString())
        result.put("revision", 0)
        result.put("last_node_id", level.lastNodeId)
        result.put("last_link_id", level.lastLinkId)
        result.put("nodes", nodes)
        result.put("links", level.links)
        result.put("groups", groupsOf(level))
        defs?.let { subgraphs ->
            val out = JSONArray()
            subgraphs.keys().forEach { id ->
                out.put(writeDefinition(id, subgraphs.getJSONObject(id), subgraphs))
            }
            result.put("definitions", JSONObject().put("subgraphs", out))
        }
        result.put("config", JSONObject())
        result.put(
            "extra",
            JSONObject().put("ds", JSONObject().put("scale", 1).put("offset", JSONArray().put(0).put(0))),
        )
        result.put("version", FORMAT_VERSION)
        DebugLogger.i(TAG, "Exported ${nodes.length()} nodes, ${level.links.length()} links, ${defs?.length() ?: 0} subgraphs")
        return result
    }

    /**
     * Apply every promoted widget key found on a sub-graph node to that
     * sub-graph's interior, walking nested sub-graphs at most 32 levels deep.
     */
    private fun promoteNested(root: JSONObject, definitions: JSONObject) {

        /** Walk every node - root, then every reachable sub-graph's body. */
        fun visit(nodes: JSONObject?, depth: Int) {
            nodes ?: return
            // The depth cap ends the walk when sub-graphs reference each other in a cycle. A
            // definition used in several places is visited, and promoted, once per use.
            if (depth > 32) return
            for (id in nodes.keys()) {
                val node = nodes.optJSONObject(id) ?: continue
                val definition = definitions.optJSONObject(node.optString("class_type")) ?: continue
                val promoted = node.optJSONArray("promoted") ?: continue
                for (i in 0 until promoted.length()) {
                    val key = promoted.optString(i)
                    // "12/seed" gives target "12" and name "seed". With no '/', both target and
                    // name are the whole key.
                    val target = key.substringBefore('/')
                    val name = key.substringAfter('/')
                    if (Subgraphs.isPromotedKey(name)) {
                        // put stores the definition's own nodes object, so whatever
                        // Subgraphs.promote writes through the view lands in the definition.
                        val view = JSONObject()
                            .put("nodes", definition.optJSONObject("nodes"))
                            .put("subgraphs", definitions)
                        Subgraphs.promote(view, target, name)
                    }
                }
            }
            // Recursion starts only after every promotion on this level is applied, so outer
            // promotions reach inner bodies before those bodies are visited.
            for (id in nodes.keys()) {
                val node = nodes.optJSONObject(id) ?: continue
                val definition = definitions.optJSONObject(node.optString("class_type")) ?: continue
                visit(definition.optJSONObject("nodes"), depth + 1)
            }
        }
        visit(root.optJSONObject("nodes"), 0)
    }

    /**
     * Move every unlinked value on a plain-value socket onto a new
     * primitive node (`PrimitiveInt`, `PrimitiveStringMultiline`, ...)
     * that is linked into that socket instead.
     *
     * `fedByPorts` carries the (node-id, input-name) pairs fed by a
     * sub-graph boundary port; those keep their values.
     */
    private fun materializeSocketValues(nodes: JSONObject?, fedByPorts: Set<Pair<String, String>>) {
        nodes ?: return
        var counter = 0
        // Keys are snapshotted because the loop adds primitive_N nodes to the same object.
        // Iterating it live could fail or visit the new nodes.
        for (id in nodes.keys().asSequence().toList()) {
            val node = nodes.optJSONObject(id) ?: continue
            val inputs = node.optJSONObject("inputs") ?: continue
            val definition = lookup(node.optString("class_type")) ?: continue
            for (input in definition.inputs) {
                if (!inputs.hasValue(input.name)) continue
                if (input.isWidget || input.socketless) continue
                if (!takesPlainValue(input)) continue
                if ((id to input.name) in fedByPorts) continue
                val value = inputs.get(input.name)
                val primitive = primitiveFor(value) ?: continue

                while (true) {
                    // The counter is per nodes object, and taken keys are skipped. If primitive_0
                    // already exists, the first new node is primitive_1.
                    val key = "primitive_${counter++}"
                    if (nodes.has(key)) continue
                    nodes.put(
                        key,
                        JSONObject()
                            .put("class_type", primitive)
                            .put("inputs", JSONObject().put("value", value)),
                    )
                    // The socket now links to slot 0 of the new primitive node.
                    inputs.put(input.name, JSONArray().put(key).put(0))
                    break
                }
            }
        }
    }

    /** True when a socket should carry a plain value rather than a link. */
    private fun takesPlainValue(input: InputDefinition): Boolean {
        val type = input.type
        if (type == MATCH_TYPE || type == "*") return true
        // Example: "INT, FLOAT" qualifies, "IMAGE" does not. Unforced inputs never qualify here.
        if (!input.forceInput) return false

        // A forced input qualifies only when one of its listed types
        // is a primitive.
        return type.split(',').any { it.trim() in PRIMITIVE_TYPES }
    }

    /** ComfyUI's primitive node matching a value's JSON type, or null. */
    private fun primitiveFor(value: Any?): String? {
        val type = when (value) {
            is Boolean -> "PrimitiveBoolean"
            is Int, is Long -> "PrimitiveInt"
            is Number -> {
                val asDouble = value.toDouble()
                // 3.0 becomes PrimitiveInt, while 3.5, 2e15, NaN and infinities become
                // PrimitiveFloat, because their remainder is not 0 or they fall outside ±1e15.
                if (asDouble % 1.0 == 0.0 && asDouble in -1e15..1e15) "PrimitiveInt" else "PrimitiveFloat"
            }
            is String -> if (value.contains('\n')) "PrimitiveStringMultiline" else "PrimitiveString"
            else -> return null
        }
        // If the server offers no such primitive type, null is returned and the value stays on the
        // socket.
        return type.takeIf { lookup(it) != null }
    }

    // ---- the nodes of one level -----------------------------------

    /**
     * One input slot of an exported node. [widget] slots carry a
     * widget; a wildcard [type] takes its linked source's type
     * afterwards.
     */
    private class Entry(val name: String, var type: String, val widget: Boolean)

    /** The wiring a node's inputs object implies. */
    private fun entriesOf(level: Level, node: JSONObject, fedByPorts: Set<String>): List<Entry> {
        val inputs = node.optJSONObject("inputs") ?: JSONObject()
        val classType = node.optString("class_type")
        level.definitions?.optJSONObject(classType)?.let { definition ->
            // A sub-graph node: one slot per definition input, a widget
            // when the node or the sub-graph supplies a value for it.
            return definition.optJSONArray("inputs").objects().map { port ->
                val name = port.optString("name")
                val filled = inputs.hasValue(name)
                    || Subgraphs.valueAt(level.definitions, classType, name) != null
                Entry(name, port.optString("type", "*"), filled)
            }
        }

        // Otherwise the slots follow the node type's declared inputs,
        // then any linked names left over.
        val links = inputs.keys().asSequence()
            .filter { isLink(inputs.opt(it)) }
            .plus(fedByPorts.asSequence())
            .distinct()
            .toList()
        val entries = mutableListOf<Entry>()
        val claimed = mutableSetOf<String>()
        lookup(classType)?.let { definition ->
            entriesWalk(links, inputs, entries, claimed, definition.inputs, "")
        }
        /**
         * Linked names no declared input claimed get wildcard slots after the declared ones.
         * Appending keeps the declared slot indices stable.
         */
        links.filter { it !in claimed }.forEach { entries.add(Entry(it, "*", false)) }
        return entries
    }

    /** Recursive walk for [entriesOf] over a node type's declared inputs. */
    private fun entriesWalk(
        links: List<String>,
        inputs: JSONObject,
        entries: MutableList<Entry>,
        claimed: MutableSet<String>,
        defs: List<InputDefinition>,
        path: String,
    ) {
        for (port in defs) {
            val name = path + port.name
            when {
                // A container contributes only its linked sub-inputs named "<name>.<x>". Unlinked
                // sub-inputs get no slot.
                port.type in CONTAINER_TYPES -> {
                    val prefix = "$name."
                    links.filter { it.startsWith(prefix) }
                        .filter { it !in claimed }
                        .forEach {
                            entries.add(Entry(it, "*", false))
                            claimed.add(it)
                        }
                }
                // A value-carrying input takes a slot only when linked.
                port.savesValue || inputs.hasValue(name) -> if (name in links) {
                    // List-valued inputs are exported as COMBO regardless of their declared type.
                    val type = if (ConnectionValidator.isList(port)) "COMBO" else port.type
                    entries.add(Entry(name, type, true))
                    claimed.add(name)
                }
                else -> {
                    // A plain socket always gets a slot, linked or not.
                    entries.add(Entry(name, port.type, false))
                    claimed.add(name)
                }
            }
            // Only the branch named by the current string value is walked, with its inputs
            // prefixed, for example "mode." + "x". A non-string or unknown choice adds nothing.
            port.dynamicOptions?.let { branches ->
                val choice = inputs.opt(name) as? String
                branches[choice]?.let { branch ->
                    entriesWalk(links, inputs, entries, claimed, branch, "$name.")
                }
            }
        }
    }

    /** Whether this inputs object holds a concrete value for [name]. */
    private fun JSONObject.hasValue(name: String): Boolean =
        has(name) && opt(name) != JSONObject.NULL && !isLink(opt(name))

    /** The output slots a node emits: the definition's own ports... */
    private fun outputsOf(level: Level, node: JSONObject): List<OutputSlot> {
        val classType = node.optString("class_type")
        level.definitions?.optJSONObject(classType)?.let { definition ->
            return definition.optJSONArray("outputs").objects()
                .map { OutputSlot(it.optString("type", "*"), it.optString("name")) }
        }
        lookup(classType)?.let { return it.outputs }

        // ...or, for an unknown type, wildcard slots up to the highest
        // slot any node of the level links from.
        val highest = level.nodes.keys().asSequence()
            .flatMap { consumer ->
                val inputs = level.nodes.optJSONObject(consumer)?.optJSONObject("inputs")
                    ?: return@flatMap emptySequence<Any?>()
                // For an unknown type, this finds the highest slot index any consumer links from.
                // Links to slots 0 and 2 give output_0..output_2, and no links give an empty list.
                // It relies on __id being set on the node first.
                inputs.keys().asSequence()
                    .map { inputs.opt(it) }
                    .filter { isLink(it) && (it as JSONArray).optString(0) == node.optString("__id") }
            }
            .map { (it as JSONArray).optInt(1) }
            .maxOrNull() ?: -1
        return (0..highest).map { OutputSlot("*", "output_$it") }
    }

    /** Lay out, wire and serialise one level's nodes and notes. */
    private fun writeLevel(level: Level): JSONArray {
        // The inputs each boundary port feeds, by interior node.
        val fedByPorts = mutableMapOf<String, MutableSet<String>>()
        level.ports.forEach { port ->
            val targets = port.optJSONArray("targets") ?: return@forEach
            for (index in 0 until targets.length()) {
                val target = targets.optJSONArray(index) ?: continue
                fedByPorts.getOrPut(target.optString(0)) { mutableSetOf() }
                    .add(target.optString(1))
            }
        }
        // The order counter continues through the notes, so they follow every node.
        var order = 0
        level.nodes.keys().forEach { id ->
            val node = level.nodes.optJSONObject(id) ?: return@forEach
            node.put("__id", id)
            // Names fed by boundary ports become slots even with no link in the inputs object, so
            // writeDefinition can later link into them.
            val entries = entriesOf(level, node, fedByPorts[id] ?: emptySet())
            level.entries[id] = entries

            val (x, y, width, height) = level.position(id)
            val classType = node.optString("class_type")
            val hasDefinition = level.definitions?.has(classType) == true
            val out = JSONObject()
            out.put("id", level.intIds.getValue(id))
            out.put("type", classType)
            // SCALE converts source units: x = 100 becomes 75.
            out.put("pos", JSONArray().put(x * SCALE).put(y * SCALE))
            out.put("size", JSONArray().put(width * SCALE).put(height * SCALE))
            out.put("flags", JSONObject())
            out.put("order", order++)
            out.put("mode", node.optInt("mode", 0))
            out.put(
                "inputs",
                JSONArray().apply {
                    entries.forEach { entry ->
                        put(
                            JSONObject().apply {
                                put("name", entry.name)
                                put("type", entry.type)
                                if (entry.widget) put("widget", JSONObject().put("name", entry.name))
                                put("link", JSONObject.NULL)
                            },
                        )
                    }
                },
            )
            out.put(
                "outputs",
                JSONArray().apply {
                    outputsOf(level, node).forEach {
                        put(JSONObject().put("name", it.name).put("type", it.type).put("links", JSONArray()))
                    }
                },
            )
            out.put(
                "properties",
                JSONObject().apply {
                    if (hasDefinition) {
                        put("proxyWidgets", proxyWidgetsOf(level, classType, node).first)
                    } else {
                        put("Node name for S&R", classType)
                    }
                },
            )
            if (hasDefinition) {
                out.put("widgets_values", proxyWidgetsOf(level, classType, node).second)
            } else {
                val (values, named) = widgetValuesOf(node)
                out.put("widgets_values", values)
                named?.let { out.put("widgets_values_named", it) }
            }
            node.optJSONObject("_meta")?.let { meta ->
                val title = meta.optString("title")
                // A title is written only when it differs from the class type.
                if (title.isNotEmpty() && title != classType) out.put("title", title)
            }
            level.outNodes[id] = out
        }

        // Links, now every entry is named.
        level.nodes.keys().forEach { id ->
            val node = level.nodes.optJSONObject(id) ?: return@forEach
            val inputs = node.optJSONObject("inputs") ?: return@forEach
            inputs.keys().forEach inputsLoop@{ name ->
                val value = inputs.opt(name)
                if (!isLink(value)) return@inputsLoop
                val ref = value as JSONArray
                val origin = ref.optString(0)
                // A link from a node that is not on this level is left out.
                if (origin !in level.intIds) return@inputsLoop
                // If the origin slot is beyond the origin's outputs, originType is null and a
                // wildcard slot keeps "*".
                val originType = level.nodes.optJSONObject(origin)
                    ?.let { outputsOf(level, it).getOrNull(ref.optInt(1)) }
                    ?.type
                link(level, level.intIds.getValue(origin), ref.optInt(1), origin, id, name, originType)
            }
        }

        // Nodes, then notes.
        val nodes = JSONArray()
        level.nodes.keys().forEach { id -> level.outNodes[id]?.let { nodes.put(it) } }
        level.notes().forEach { note ->
            val (x, y, width, height) = level.position(WorkflowNote.noteIdToMemberId(note.optInt("id")))
            nodes.put(
                JSONObject().apply {
                    put("id", level.noteIds.getValue(note.optInt("id")))
                    put("type", NOTE_TYPE)
                    put("pos", JSONArray().put(x * SCALE).put(y * SCALE))
                    // Note height is at least 120 canvas units: a 100-unit note becomes 75, then
                    // 120.
                    put("size", JSONArray().put(width * SCALE).put((height * SCALE).toDouble().coerceAtLeast(120.0)))
                    put("flags", JSONObject())
                    put("order", order++)
                    put("mode", 0)
                    put("inputs", JSONArray())
                    put("outputs", JSONArray())
                    put("title", note.optString("title", "Note"))
                    put("properties", JSONObject())
                    put("widgets_values", JSONArray().put(note.optString("content", "")))
                },
            )
        }
        // __id exists only for outputsOf during this pass and is removed before returning.
        level.nodes.keys().forEach { level.nodes.optJSONObject(it)?.remove("__id") }
        return nodes
    }

    // ---- links ----------------------------------------------------

    private fun link(
        level: Level,
        originId: Int,
        originSlot: Int,
        originKey: String?,
        targetId: String,
        inputName: String,
        originType: String?,
    ): Int? {
        val entries = level.entries[targetId] ?: return null
        // A slot's index in entries is its index in the exported inputs array. A name that is not
        // a slot gets no link, and lastLinkId does not advance.
        val slot = entries.indexOfFirst { it.name == inputName }
        if (slot < 0) return null
        val out = level.outNodes[targetId] ?: return null

        // A wildcard slot takes the type of the output linked into it.
        if (entries[slot].type == "*" && originType != null && originType != "*") {
            entries[slot].type = originType
            out.getJSONArray("inputs").getJSONObject(slot).put("type", originType)
        }
        val type = entries[slot].type
        // Link ids run from 1 upwards, separately on each level.
        level.lastLinkId += 1
        val linkId = level.lastLinkId
        out.getJSONArray("inputs").getJSONObject(slot).put("link", linkId)
        // A boundary input has no origin key and no outputs array to update.
        originKey?.let { key ->
            level.outNodes[key]?.getJSONArray("outputs")
                ?.optJSONObject(originSlot)
                ?.getJSONArray("links")?.put(linkId)
        }
        val targetInt = level.intIds.getValue(targetId)
        // Sub-graph definitions store links as objects. The top level uses arrays of the form [id,
        // origin, originSlot, target, targetSlot, type].
        val link = if (level.isDefinition) {
            linkObject(linkId, originId, originSlot, targetInt, slot, type)
        } else {
            JSONArray().put(linkId).put(originId).put(originSlot).put(targetInt).put(slot).put(type)
        }
        level.links.put(link)
        return linkId
    }

    /** A link in the object form sub-graph definitions use. */
    private fun linkObject(
        id: Int,
        originId: Int,
        originSlot: Int,
        targetId: Int,
        targetSlot: Int,
        type: String,
    ): JSONObject =
        JSONObject()
            .put("id", id)
            .put("origin_id", originId)
            .put("origin_slot", originSlot)
            .put("target_id", targetId)
            .put("target_slot", targetSlot)
            .put("type", type)

    // ---- widget values --------------------------------------------

    /** A proxy-widget properties pair for a subgraph node. */
    private fun proxyWidgetsOf(level: Level, definitionId: String, node: JSONObject): Pair<JSONArray, JSONArray> {
        val definitions = level.definitions ?: return JSONArray() to JSONArray()

        // ["-1", name] references the definition's own input; its value
        // is the node's own or else the one all interior targets share.
        val proxyWidgets = JSONArray()
        val values = JSONArray()
        val inputs = node.optJSONObject("inputs") ?: JSONObject()
        // Definition inputs come first, then promoted keys. proxyWidgets[i] always pairs with
        // values[i].
        Subgraphs.portsOf(definitions, definitionId, "inputs").forEach { (name, _) ->

            // Linked inputs carry no widget value.
            if (isLink(inputs.opt(name))) return@forEach
            // The node's own non-null value wins, then the value all interior targets share. With
            // neither, the input gets no proxy widget.
            val value = inputs.opt(name).takeIf { it != null && it != JSONObject.NULL }
                ?: sharedValueOf(definitions, definitionId, name)
                ?: return@forEach
            proxyWidgets.put(JSONArray().put("-1").put(name))
            values.put(value)
        }
        node.optJSONArray("promoted")?.let { promoted ->
            for (index in 0 until promoted.length()) {
                val key = promoted.optString(index)
                val value = Subgraphs.valueAt(definitions, definitionId, key) ?: continue
                // For "12/seed", the pair is ["12", the key's display name].
                proxyWidgets.put(JSONArray().put(key.substringBefore('/')).put(Subgraphs.displayName(key)))
                values.put(value)
            }
        }
        return proxyWidgets to values
    }

    /**
     * The value every interior target of a definition's input port
     * holds, when they all agree; null otherwise.
     */
    private fun sharedValueOf(definitions: JSONObject, definitionId: String, portName: String, depth: Int = 0): Any? {
        val definition = definitions.optJSONObject(definitionId) ?: return null
        val nodes = definition.optJSONObject("nodes") ?: return null
        val port = definition.optJSONArray("inputs").objects()
            .firstOrNull { it.optString("name") == portName } ?: return null
        val targets = port.optJSONArray("targets") ?: return null
        val values = (0 until targets.length()).map { index ->
            val target = targets.optJSONArray(index) ?: return null
            val inner = nodes.optJSONObject(target.optString(0)) ?: return null
            val classType = inner.optString("class_type")
            if (definitions.has(classType)) {
                // A nested sub-graph node: ask its own port, at most 32 levels deep.
                if (depth >= 32) return null
                sharedValueOf(definitions, classType, target.optString(1), depth + 1)
            } else {
                inner.optJSONObject("inputs")?.opt(target.optString(1))
                    ?.takeIf { it != JSONObject.NULL && !isLink(it) }
            }
        }
        val first = values.firstOrNull() ?: return null
        // Values are compared by their string form, so 1 and "1" count as equal. A null anywhere
        // gives null.
        return first.takeIf { values.all { it != null && it.toString() == first.toString() } }
    }

    /**
     * This node's widgets_values: the definition's declared order,
     * then any other unlinked value, with the same values by name.
     */
    private fun widgetValuesOf(node: JSONObject): Pair<JSONArray, JSONObject?> {
        val inputs = node.optJSONObject("inputs") ?: JSONObject()
        val classType = node.optString("class_type")
        val definition = lookup(classType)
        // An unknown type keeps every non-link value in key order and writes no named map.
        if (definition == null) {
            // An unknown type keeps every unlinked value in key order.
            val values = JSONArray()
            inputs.keys().forEach { name ->
                val value = inputs.opt(name)
                if (value != null && !isLink(value)) values.put(value)
            }
            return values to null
        }
        val values = JSONArray()
        val named = JSONObject()
        val placed = mutableSetOf<String>()
        writeWidgetValues(inputs, placed, values, named, definition.inputs, "")
        // Values not placed by the declared walk follow, in key order.
        inputs.keys().forEach { name ->
            if (name !in placed && inputs.hasValue(name)) {
                addWidgetValue(values, named, name, inputs.get(name))
            }
        }

        // The named fallback is written only when every positional
        // value has a name of its own.
        return values to named.takeIf { it.length() == values.length() }
    }

    /** Appends a widget value both by position and by name. */
    private fun addWidgetValue(values: JSONArray, named: JSONObject, name: String, value: Any?) {
        // A missing value is written as JSON null, so later values keep their positions.
        values.put(value ?: JSONObject.NULL)
        named.put(name, value ?: JSONObject.NULL)
    }

    /** Recursive walk for [widgetValuesOf] over a node type's declared inputs. */
    private fun writeWidgetValues(
        inputs: JSONObject,
        placed: MutableSet<String>,
        values: JSONArray,
        named: JSONObject,
        defs: List<InputDefinition>,
        path: String,
    ) {
        for (port in defs) {
            val name = path + port.name
            // Containers are skipped. So are inputs that neither save a value nor hold one, such
            // as linked sockets.
            if (port.type in CONTAINER_TYPES || !(port.savesValue || inputs.hasValue(name))) continue
            placed.add(name)
            if (port.name == CONTROL_WIDGET) {
                // A declared control input keeps its stored value, else fixed.
                val stored = inputs.opt(name).takeIf { it != null && !isLink(it) } ?: CONTROL_FIXED
                addWidgetValue(values, named, name, stored)
                continue
            }
            // A missing, null or linked value falls back to the input's effective default.
            val value = inputs.opt(name).takeIf { it != null && it != JSONObject.NULL && !isLink(it) }
                ?: port.effectiveDefault
            addWidgetValue(values, named, name, value)
            port.dynamicOptions?.let { branches ->
                val choice = value as? String
                branches[choice]?.let { branch -> writeWidgetValues(inputs, placed, values, named, branch, "$name.") }
            }

            // Companion widgets saved right after the value.
            if (port.controlAfterGenerate) {
                addWidgetValue(values, named, CONTROL_WIDGET, CONTROL_FIXED)
            }
            if (port.upload && port.uploadKind in UPLOAD_KINDS_SAVING) {
                addWidgetValue(values, named, UPLOAD_WIDGET, UPLOAD_VALUE)
            }
        }
    }

    // ---- groups ---------------------------------------------------

    /** Groups bounded by the geometry they contain. */
    private fun groupsOf(level: Level): JSONArray {
        val out = JSONArray()
        level.source.optJSONArray("groups").objects().forEach { group ->
            val members = group.optJSONArray("member_nodes") ?: return@forEach
            val boxes = (0 until members.length())
                .mapNotNull { level.positions[members.optString(it)] }
            // A group with no positioned member is dropped.
            if (boxes.isEmpty()) return@forEach
            // Example: one member at [100, 100, 200, 100] gives left 55, top 9, right 245, bottom
            // 170, so bounding is [55, 9, 190, 161].
            val left = boxes.minOf { it[0] } * SCALE - GROUP_PADDING
            val top = boxes.minOf { it[1] } * SCALE - GROUP_PADDING - GROUP_TITLE_HEIGHT
            val right = boxes.maxOf { it[0] + it[2] } * SCALE + GROUP_PADDING
            val bottom = boxes.maxOf { it[1] + it[3] } * SCALE + GROUP_PADDING
            out.put(
                JSONObject().apply {
                    put("id", group.optInt("id"))
                    put("title", group.optString("title", "Group"))
                    put("bounding", JSONArray().put(left).put(top).put(right - left).put(bottom - top))
                    put("flags", JSONObject())
                },
            )
        }
        return out
    }

    // ---- definitions ------------------------------------------------

    private fun writeDefinition(id: String, definition: JSONObject, definitions: JSONObject): JSONObject {
        val inputs = definition.optJSONArray("inputs").objects()
        val outputs = definition.optJSONArray("outputs").objects()

        // Interior ids namespace sub-graph-side; boundary traffic uses
        // the shared pseudo-node ids.
        val level = Level(definition, definitions, true, inputs, outputs)
        // Interior links are written first, so boundary links take the ids after them.
        val nodes = writeLevel(level)

        val inputLinkIds = inputs.map { JSONArray() }
        inputs.forEachIndexed { index, port ->
            port.optJSONArray("targets")?.let { targets ->
                for (i in 0 until targets.length()) {
                    val target = targets.optJSONArray(i) ?: continue
                    val inner = target.optString(0)
                    val socket = target.optString(1)
                    // Boundary links start at the input pseudo-node, slot = port index. There is
                    // no origin key, and the link id is kept in inputLinkIds instead.
                    val linkId = link(
                        level,
                        INPUT_NODE_ID,
                        index,
                        null,
                        inner,
                        socket,
                        port.optString("type", "*"),
                    )
                    // A target with no matching interior slot adds no link to the port.
                    if (linkId != null) inputLinkIds[index].put(linkId)
                }
            }
        }
        val outputLinkIds = outputs.map { JSONArray() }
        outputs.forEachIndexed { index, port ->
            val source: Triple<Int, Int, String?>
            if (port.optJSONArray("source") != null) {
                val src = port.getJSONArray("source")
                val key = src.optString(0)
                // An output whose source key is not an interior node stays unlinked.
                source = Triple(level.intIds[key] ?: return@forEachIndexed, src.optInt(1), key)
            } else if (port.has("input")) {
                source = Triple(INPUT_NODE_ID, port.optInt("input"), null)
            } else {

                // Neither an interior source nor a wired-through input.
                DebugLogger.w(TAG, "Subgraph output fed by a value: left unlinked")
                return@forEachIndexed
            }
            val (inner, slot, key) = source
            level.lastLinkId += 1
            val linkId = level.lastLinkId
            key?.let { entry ->
                level.outNodes[entry]?.getJSONArray("outputs")
                    ?.optJSONObject(slot)?.getJSONArray("links")?.put(linkId)
            }
            // A wired-through input's link is listed on both the input port and the output port.
            if (inner == INPUT_NODE_ID) inputLinkIds.getOrNull(slot)?.put(linkId)
            // This bypasses link() because the output pseudo-node has no entries or output JSON.
            level.links.put(linkObject(linkId, inner, slot, OUTPUT_NODE_ID, index, port.optString("type", "*")))
            outputLinkIds[index].put(linkId)
        }

        // Boundary pseudo-nodes sit left and right of the interior's
        // bounds: 140 wide, 40 tall plus 20 per slot.
        val content = level.positions.values
        // With no positioned interior nodes, left and top are 0 and right is 480 × 0.75 = 360.
        val left = (content.minOfOrNull { it[0] } ?: 0f) * SCALE
        val top = (content.minOfOrNull { it[1] } ?: 0f) * SCALE
        val right = (content.maxOfOrNull { it[0] + it[2] } ?: 480f) * SCALE

        /** A boundary pseudo-node at [x], level with the interior's top. */
        fun boundary(id: Int, x: Float, count: Int) = JSONObject()
            .put("id", id)
            .put(
                "bounding",
                JSONArray().put(x).put(top).put(BOUNDARY_NODE_WIDTH.toDouble())
                    .put((40 + count * 20).toDouble()),
            )

        fun portsJson(ports: List<JSONObject>, links: List<JSONArray>) =
            JSONArray().apply {
                ports.forEachIndexed { index, port ->
                    put(
                        JSONObject()
                            .put("id", UUID.randomUUID().toString())
                            .put("name", port.optString("name"))
                            .put("type", port.optString("type", "*"))
                            .put("linkIds", links[index]),
                    )
                }
            }
        val result = JSONObject()
        result.put("id", id)
        result.put("version", 1)
        result.put(
            "state",
            JSONObject()
                .put("lastGroupId", 0)
                .put("lastNodeId", level.lastNodeId)
                .put("lastLinkId", level.lastLinkId)
                .put("lastRerouteId", 0),
        )
        result.put("revision", 0)
        result.put("config", JSONObject())
        result.put("name", definition.optString("name", "Subgraph"))
        // Example: interior left 75 puts the input node at 75 − 140 − 120 = −185. Three ports make
        // it 40 + 3 × 20 = 100 tall.
        result.put("inputNode", boundary(INPUT_NODE_ID, left - BOUNDARY_NODE_WIDTH - BOUNDARY_NODE_GAP, inputs.size))
        result.put("outputNode", boundary(OUTPUT_NODE_ID, right + BOUNDARY_NODE_GAP, outputs.size))
        result.put("inputs", portsJson(inputs, inputLinkIds))
        result.put("outputs", portsJson(outputs, outputLinkIds))
        result.put("widgets", JSONArray())
        result.put("nodes", nodes)
        result.put("groups", groupsOf(level))
        result.put("links", level.links)
        result.put("extra", JSONObject())
        return result
    }

    /** One compacted level: the whole document, or a single sub-graph. */
    private inner class Level(
        val source: JSONObject,
        val definitions: JSONObject?,
        val isDefinition: Boolean,
        val ports: List<JSONObject> = emptyList(),
        val outputPorts: List<JSONObject> = emptyList(),
    ) {
        val nodes = source.optJSONObject("nodes") ?: JSONObject()
        val positions: Map<String, FloatArray>

        // Numeric keys above 0 keep their number; every other key, then
        // every note, takes the next id above the highest such key.
        val intIds = mutableMapOf<String, Int>()
        val noteIds = mutableMapOf<Int, Int>()
        val outNodes = mutableMapOf<String, JSONObject>()

        // entries[key][slot] describes exported input slot `slot`.
        val entries = mutableMapOf<String, List<Entry>>()
        val links = JSONArray()
        var lastLinkId = 0
        var lastNodeId: Int

        init {

            // A sub-graph body is laid out with the definitions beside it.
            val layoutSource = if (isDefinition && definitions != null) {
                // A copy is used, so adding "subgraphs" for layout does not alter the definition
                // itself.
                JSONObject(source.toString()).put("subgraphs", definitions)
            } else {
                source
            }
            positions = layout(layoutSource)
            // Example: keys "3", "7", "abc" and "0" plus two notes give 3→3, 7→7, abc→8, 0→9, then
            // notes 10 and 11, so lastNodeId is 11. Non-numeric keys are numbered in key iteration
            // order.
            val actualIds = nodes.keys().asSequence().mapNotNull(String::toIntOrNull).filter { it > 0 }.toSet()
            var nextId = (actualIds.maxOrNull() ?: 0) + 1
            nodes.keys().forEach { key ->
                val id = key.toIntOrNull()?.takeIf { it > 0 && it in actualIds }
                intIds[key] = id ?: nextId
                if (id == null) nextId += 1
            }
            notes().forEach { note ->
                noteIds[note.optInt("id")] = nextId
                nextId += 1
            }
            lastNodeId = nextId - 1
        }

        fun notes() = source.optJSONArray("notes").objects()

        /** [x, y, width, height] of a node or note, in source units. */
        fun position(key: String): FloatArray = positions[key] ?: floatArrayOf(0f, 0f, WorkflowLayoutEngine.NODE_WIDTH, 200f)
    }

    companion object {

        private const val TAG = "ComfyUiExporter"

        /** The format version this exporter emits. */
        const val FORMAT_VERSION: Double = 0.4

        /** Socket types that can take a primitive value node. */
        private val PRIMITIVE_TYPES = setOf("STRING", "INT", "FLOAT", "BOOLEAN")

        /** The ids of a sub-graph's boundary pseudo-nodes. */
        private const val INPUT_NODE_ID = -10
        private const val OUTPUT_NODE_ID = -20

        /** The node type notes are written as. */
        private const val NOTE_TYPE = "MarkdownNote"

        /** The widget an upload input saves, and its value. */
        private const val UPLOAD_WIDGET = "upload"
        private const val UPLOAD_VALUE = "image"

        /** Upload kinds that save an upload widget. */
        private val UPLOAD_KINDS_SAVING = setOf("image", "video")

        /** Source units to desktop canvas units. */
        private const val SCALE = 0.75f

        /** A socket type that accepts any linked type. */
        private const val MATCH_TYPE = "COMFY_MATCHTYPE_V3"

        /** The control widget saved after a value, and its value. */
        private const val CONTROL_WIDGET = "control_after_generate"
        private const val CONTROL_FIXED = "fixed"

        /** Padding around a group's members. */
        private const val GROUP_PADDING = 20f

        /** Room for a group's title above its members. */
        private const val GROUP_TITLE_HEIGHT = 46f

        /** Width of a boundary pseudo-node, and its gap to the interior. */
        private const val BOUNDARY_NODE_WIDTH = 140f
        private const val BOUNDARY_NODE_GAP = 120f

        /** Input types holding a dynamic set of sub-inputs named under their own. */
        private val CONTAINER_TYPES = setOf("COMFY_AUTOGROW_V3", "COMFY_DYNAMICGROUP_V3")
    }
}
