package sh.hnet.comfychair.workflow

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Editing one level of the subgraph tree at a time: the interior of every subgraph is
 * re-rooted so its boundary comes out as pseudo-nodes the editor can draw like any other.
 */
object SubgraphLevels {
    /** Ids reserved for the boundary pseudo-nodes. */
    const val INPUTS_ID = "-10"
    const val OUTPUTS_ID = "-20"

    private const val INPUTS_TYPE = "ComfyChair.SubgraphInputs:"
    private const val OUTPUTS_TYPE = "ComfyChair.SubgraphOutputs:"

    /** Deepest nesting of definitions that is followed. */
    private const val MAX_DEPTH = 32

    /** Name of the extra socket each boundary pseudo-node offers for adding a port. */
    const val ADD_SOCKET = "\u0000add"

    fun isAddSocket(name: String): Boolean = name == ADD_SOCKET

    /**
     * Whether [classType] is the synthetic class type of a boundary pseudo-node: the
     * inputs or outputs prefix followed by the id of the definition that owns it.
     */
    fun isPortType(classType: String): Boolean =
        classType.startsWith(INPUTS_TYPE) || classType.startsWith(OUTPUTS_TYPE)

    fun isPortNode(node: WorkflowNode): Boolean = isPortType(node.classType)

    fun isInputsNode(node: WorkflowNode): Boolean = node.classType.startsWith(INPUTS_TYPE)
    fun isOutputsNode(node: WorkflowNode): Boolean = node.classType.startsWith(OUTPUTS_TYPE)

    /** Unique, non-empty names for the outputs; they key the outputs node's inputs. */
    fun outputKeys(definition: JSONObject): List<String> {
        // Insertion order keeps the keys aligned with the output indices.
        val used = LinkedHashSet<String>()
        return definition.optJSONArray("outputs").objects().mapIndexed { i, output ->
            val base = output.optString("name").ifEmpty { "output_${i + 1}" }
            uniqueName(base) { it in used }.also(used::add)
        }
    }

    /**
     * The editable level of one definition: its interior with both boundaries materialised
     * as nodes.
     *
     * [Level.kept] holds the widget values the boundary links replaced, so [write] can
     * give them back.
     */
    fun levelOf(definitions: JSONObject, definitionId: String): Level? {
        val definition = definitions.optJSONObject(definitionId) ?: return null
        val interior = definition.optJSONObject("nodes") ?: JSONObject()
        val nodes = JSONObject()
        val kept = mutableMapOf<Pair<String, String>, Any>()

        // The inputs node has no inputs of its own; portTypes gives it one output per boundary
        // input.
        nodes.put(INPUTS_ID, JSONObject()
            .put("class_type", INPUTS_TYPE + definitionId)
            .put("inputs", JSONObject()))
        val outputSources = JSONObject()
        val keys = outputKeys(definition)
        definition.optJSONArray("outputs").objects().forEachIndexed { i, output ->
            when {
                // The source is rebuilt as [node id, slot number].
                output.optJSONArray("source") != null ->
                    outputSources.put(keys[i], output.getJSONArray("source").let { source ->
                        JSONArray().put(source.optString(0)).put(source.optInt(1))
                    })
                // An output fed straight from a boundary input is shown as a link from the inputs
                // node.
                output.has("input") ->
                    outputSources.put(keys[i], JSONArray().put(INPUTS_ID).put(output.optInt("input")))
            }
        }
        nodes.put(OUTPUTS_ID, JSONObject()
            .put("class_type", OUTPUTS_TYPE + definitionId)
            .put("inputs", outputSources))

        for (key in interior.keys()) {
            // Each interior node is deep-copied, so editing the level never changes the
            // definitions passed in.
            nodes.put(key, JSONObject(interior.getJSONObject(key).toString()))
        }

        definition.optJSONArray("inputs").objects().forEachIndexed { i, socket ->
            for ((targetId, name) in targetsOf(socket)) {
                // Targets naming a node that does not exist are skipped.
                val target = nodes.optJSONObject(targetId) ?: continue
                val inputs = target.optJSONObject("inputs") ?: JSONObject().also { target.put("inputs", it) }
                when (val existing = inputs.opt(name)) {
                    // Nothing was set there, so there is nothing to keep.
                    null, JSONObject.NULL -> {}
                    // A widget value replaced by the boundary link is kept for write;
                    // a replaced link is dropped.
                    else -> if (!isLink(existing)) kept[targetId to name] = existing
                }
                // Input socket i becomes output slot i of the inputs node.
                inputs.put(name, JSONArray().put(INPUTS_ID).put(i))
            }
        }

        val level = JSONObject()
        level.put("name", definition.optString("name"))
        level.put("nodes", nodes)
        definition.optJSONArray("groups")?.let { level.put("groups", JSONArray(it.toString())) }
        definition.optJSONArray("notes")?.let { level.put("notes", JSONArray(it.toString())) }
        // Every level carries a copy of all definitions.
        level.put("subgraphs", JSONObject(definitions.toString()))
        return Level(level, kept)
    }

    /**
     * A copy of [definitions] with [level] written back into [definitionId]. Inner inputs
     * still linked to the inputs boundary get their [kept] value back, or lose the input.
     */
    @Throws(JSONException::class)
    fun write(
        definitions: JSONObject,
        definitionId: String,
        level: JSONObject,
        kept: Map<Pair<String, String>, Any>,
    ): JSONObject {
        // All changes go to a deep copy, so the caller's definitions stay as they were if a later
        // step throws.
        val whole = JSONObject(definitions.toString())
        val definition = whole.optJSONObject(definitionId) ?: return whole

        val nodes = JSONObject(level.optJSONObject("nodes")?.toString() ?: "{}")
        // Read before the boundary nodes are removed; only the two pseudo-nodes are dropped, never
        // stored as interior nodes.
        val outputsNode = nodes.optJSONObject(OUTPUTS_ID)
        nodes.remove(INPUTS_ID)
        nodes.remove(OUTPUTS_ID)

        // Boundary inputs: collect which inner sockets each input feeds.
        val inputs = definition.optJSONArray("inputs").objects()
        val consumers = inputs.map { mutableListOf<Pair<String, String>>() }
        for (nodeId in nodes.keys()) {
            val inner = nodes.getJSONObject(nodeId).optJSONObject("inputs") ?: continue
            // Keys are copied to a list first because the loop below puts and removes entries of
            // the same object.
            for (name in inner.keys().asSequence().toList()) {
                val value = inner.opt(name)
                if (!isLink(value)) continue
                val link = value as JSONArray
                if (link.optString(0) != INPUTS_ID) continue
                // A link whose index matches no boundary input adds no target, but the inner input
                // is still restored or removed below.
                consumers.getOrNull(link.optInt(1))?.add(nodeId to name)
                // A widget value cut away by levelOf comes back; otherwise the input goes.
                kept[nodeId to name]?.let { inner.put(name, it) } ?: inner.remove(name)
            }
        }
        inputs.forEachIndexed { i, socket ->
            val order = targetsOf(socket)
            // Consumers are ordered as the socket's previous targets listed them; new targets are
            // not in that list and go last, so an unchanged wiring writes back in the same order.
            val targets = consumers[i].sortedBy { order.indexOf(it).let { idx -> if (idx < 0) Int.MAX_VALUE else idx } }
            val array = JSONArray()
            for ((id, name) in targets) array.put(JSONArray().put(id).put(name))
            socket.put("targets", array)
        }

        // Boundary outputs, matched to their sockets by key.
        val keys = outputKeys(definition)
        definition.optJSONArray("outputs").objects().forEachIndexed { i, socket ->
            val link = outputsNode?.optJSONObject("inputs")?.opt(keys[i])
            // Both forms are cleared first, so an output left unlinked keeps neither a source nor
            // an input index.
            socket.remove("source")
            socket.remove("input")
            // An unlinked output keeps its stored value; only a linked one loses it below.
            if (link !is JSONArray || !isLink(link)) return@forEachIndexed
            val source = link
            // An output fed straight from a boundary input is stored as that input's index.
            if (source.optString(0) == INPUTS_ID) {
                socket.put("input", source.optInt(1))
                socket.remove("value")
            } else {
                socket.put("source", JSONArray().put(source.optString(0)).put(source.optInt(1)))
                socket.remove("value")
            }
        }

        // Let Subgraphs absorb the written nodes together with the pipeline's definitions.
        Subgraphs.absorb(JSONObject().put("nodes", nodes).put("subgraphs", whole), false)
        // Stored after the absorb call, so the definition receives the nodes as that call left
        // them.
        definition.put("nodes", nodes)
        // Groups and notes follow the level; missing or empty ones are removed.
        for (key in listOf("groups", "notes")) {
            val items = level.optJSONArray(key)
            // Empty arrays are removed rather than stored.
            if (items != null && items.length() > 0) definition.put(key, JSONArray(items.toString()))
            else definition.remove(key)
        }
        return whole
    }

    /**
     * Node type definitions for the port pseudo-nodes among [classTypes]. Both sides end
     * with the add socket.
     */
    fun portTypes(definitions: JSONObject, classTypes: Collection<String>): Map<String, NodeTypeDefinition> =
        classTypes.filter(::isPortType).distinct().mapNotNull { type ->
            val id = type.removePrefix(if (type.startsWith(INPUTS_TYPE)) INPUTS_TYPE else OUTPUTS_TYPE)
            // A port type whose definition is gone yields no type definition.
            val definition = definitions.optJSONObject(id) ?: return@mapNotNull null
            val node = if (type.startsWith(INPUTS_TYPE)) {
                NodeTypeDefinition(
                    type, "subgraph", emptyList(),
                    Subgraphs.portsOf(definitions, id, "inputs").map { (name, portType) -> OutputSlot(portType, name) }
                        + OutputSlot("*", ADD_SOCKET),
                )
            } else {
                // The same keys levelOf uses for the outputs node's inputs, so its links line up
                // with these sockets.
                val keys = outputKeys(definition)
                NodeTypeDefinition(
                    type, "subgraph",
                    Subgraphs.portsOf(definitions, id, "outputs").mapIndexed { i, (_, portType) ->
                        InputDefinition(keys[i], portType, false, forceInput = true)
                    } + InputDefinition(ADD_SOCKET, "*", false, forceInput = true),
                    emptyList(),
                )
            }
            type to node
        }.toMap()

    /**
     * Number of nodes in a definition, counting the interiors of nested definitions in
     * place of the nodes that use them.
     */
    fun nodeCount(definitions: JSONObject, definitionId: String, depth: Int = 0): Int {
        // The depth cap stops self-referencing definitions; anything deeper than MAX_DEPTH counts
        // as 0.
        if (depth > MAX_DEPTH) return 0
        val nodes = definitions.optJSONObject(definitionId)?.optJSONObject("nodes") ?: return 0
        return nodes.keys().asSequence().sumOf { key ->
            val inner = nodes.optJSONObject(key)?.optString("class_type").orEmpty()
            // A node using a definition counts as that definition's interior: two plain nodes plus
            // one node using a three-node definition make 5.
            if (definitions.has(inner)) nodeCount(definitions, inner, depth + 1) else 1
        }
    }

    /** Uses anywhere: placed on a top-level canvas, or inside another definition. */
    fun usageCount(definitions: JSONObject, topLevelTypes: Collection<String>, definitionId: String): Int {
        var total = topLevelTypes.count { it == definitionId }
        for (other in definitions.keys()) {
            val nodes = definitions.optJSONObject(other)?.optJSONObject("nodes") ?: continue
            for (key in nodes.keys()) {
                // Every definition is scanned, including definitionId itself.
                if (nodes.optJSONObject(key)?.optString("class_type") == definitionId) total++
            }
        }
        return total
    }

    /**
     * Title of the inner node [key] leads to, following promoted keys down through nested
     * definitions. Falls back to the definition's name or the class type.
     *
     * Null when the definition or a node on the path is missing, or the path is too deep.
     */
    @Suppress("ReturnCount")
    fun innerNodeTitle(definitions: JSONObject, definitionId: String, key: String): String? {
        var id = definitionId
        var path = key
        // At most MAX_DEPTH levels are followed; a longer chain yields null.
        for (depth in 0 until MAX_DEPTH) {
            val nodes = definitions.optJSONObject(id)?.optJSONObject("nodes") ?: return null
            val inner = nodes.optJSONObject(path.substringBefore('/')) ?: return null
            val innerType = inner.optString("class_type")
            path = path.substringAfter('/')
            // Descent stops at a node that is not a definition, or once the rest of the path is no
            // longer a promoted key.
            if (!definitions.has(innerType) || !Subgraphs.isPromotedKey(path)) {
                return inner.optJSONObject("_meta")?.optString("title")?.takeIf(String::isNotEmpty)
                    ?: if (definitions.has(innerType)) nameOf(definitions, innerType) else innerType
            }
            id = innerType
        }
        return null
    }

    /** Display name of a definition, falling back to the id it is keyed by. */
    fun nameOf(definitions: JSONObject, definitionId: String): String =
        definitions.optJSONObject(definitionId)?.optString("name")?.takeIf(String::isNotEmpty) ?: definitionId

    /**
     * Labels for the promoted keys: each key is followed down to the node that finally
     * hosts it. Labels that would render identically are told apart by the inner node's
     * title.
     */
    fun promotedLabels(
        definitions: JSONObject,
        definitionId: String,
        keys: Collection<String>,
    ): Map<String, String> {
        data class Inner(val key: String, val label: String, val nodeTitle: String)

        val labels = keys.filter(Subgraphs::isPromotedKey).mapNotNull { key ->
            var id = definitionId
            var path = key
            for (depth in 0 until MAX_DEPTH) {
                val inner = path.substringBefore('/')
                val innerNode = definitions.optJSONObject(id)?.optJSONObject("nodes")?.optJSONObject(inner)
                    ?: return@mapNotNull null
                val innerType = innerNode.optString("class_type")
                path = path.substringAfter('/')
                if (!definitions.has(innerType) || !Subgraphs.isPromotedKey(path)) {
                    val title = innerNode.optJSONObject("_meta")?.optString("title").orEmpty()
                    val nodeTitle = title.ifEmpty { if (definitions.has(innerType)) nameOf(definitions, innerType) else innerType }
                    return@mapNotNull Inner(
                        key,
                        // A primitive node is labelled by its title instead of the widget name.
                        if (innerType.startsWith("Primitive") && !definitions.has(innerType)) nodeTitle else path,
                        nodeTitle,
                    )
                }
                id = innerType
            }
            null
        }
        // Only labels shared by two or more keys get a suffix, e.g. two keys both ending in "seed"
        // on nodes titled "KSampler" and "Noise" become "seed (KSampler)" and "seed (Noise)".
        val collisions = labels.groupBy { it.label }.filterValues { it.size > 1 }.keys
        return labels.associate { it.key to if (it.label in collisions) "${it.label} (${it.nodeTitle})" else it.label }
    }

    class Level(val root: JSONObject, val kept: Map<Pair<String, String>, Any>)
}
