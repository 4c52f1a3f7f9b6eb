package sh.hnet.comfychair.workflow

import org.json.JSONArray
import org.json.JSONObject
import sh.hnet.comfychair.util.DebugLogger

/**
 * Structural handling of ComfyUI subgraphs.
 *
 * The definitions live under the workflow's top-level `subgraphs` object,
 * keyed by id, and each instance is a node in the host workflow whose
 * `class_type` is a definition id. A definition declares `inputs` and
 * `outputs` ports plus its own interior `nodes`.
 *
 * Three passes work on that shape:
 *  - [flatten] inlines every instance so only real node types remain,
 *  - [expose] writes each default the instance does not override onto the
 *    instance inputs, and [absorb] strips instance inputs equal to their
 *    default back out. Promoted keys (`nodeId/input`) name an interior
 *    widget directly and are resolved one level at a time.
 */
object Subgraphs {

    private const val TAG = "Subgraphs"

    /**
     * This bounds recursion through nested or cyclic definitions in every pass.
     */
    private const val MAX_DEPTH = 32

    /** Separator joining nested node ids inside a flattened id. */
    private const val ID_SEPARATOR = ":"

    /** Separator between the interior node id and its input in a promoted key. */
    private const val PATH_SEPARATOR = '/'

    /** Root field holding the subgraph definitions. */
    const val KEY = "subgraphs"

    /** Instance field holding the promoted widgets. */
    const val PROMOTED_KEY = "promoted"

    /** Category given to node types materialised from subgraph definitions. */
    const val SUBGRAPH_CATEGORY = "subgraph"

    /**
     * True when [inputName] reaches through the subgraph boundary to a widget
     * in the interior.
     */
    fun isPromotedKey(inputName: String): Boolean = inputName.contains('/')

    /** Strip the path so a promoted widget renders under its own input name. */
    fun displayName(inputName: String): String = inputName.substringAfterLast('/')

    /** The subgraph definitions [root] declares, or null when it has none. */
    fun definitionsOf(root: JSONObject): JSONObject? {
        val subgraphs = root.optJSONObject("subgraphs")
        // An empty `subgraphs` object counts as none.
        return subgraphs?.takeIf { it.length() > 0 }
    }

    /** The node table for [root], which may be wrapped in `nodes` or be the table itself. */
    private fun nodesOf(root: JSONObject): JSONObject =
        root.optJSONObject("nodes") ?: root

    /**
     * The value [key] of [definitionId] currently resolves to inside the
     * definition, following the first target of a declared input or the
     * node named by a promoted key, and descending into nested subgraphs.
     */
    fun valueAt(
        definitions: JSONObject,
        definitionId: String,
        key: String,
        depth: Int = 0,
    ): Any? {
        // The depth cap stops recursion through definitions that nest one another in a cycle.
        if (depth > MAX_DEPTH) return null
        val definition = definitions.optJSONObject(definitionId) ?: return null
        val interior = definition.optJSONObject("nodes") ?: return null

        if (isPromotedKey(key)) {
            val nodeId = key.substringBefore('/')
            val widget = key.substringAfter('/')
            val instance = interior.optJSONObject(nodeId) ?: return null
            val inner = instance.optString("class_type")
            if (definitions.has(inner)) {
                // On a nested instance, its own literal value wins over the value inside its
                // definition.
                return instanceValue(instance, widget) ?: valueAt(definitions, inner, widget, depth + 1)
            }
            val inputs = instance.optJSONObject("inputs") ?: return null
            val value = inputs.opt(widget)
            return if (value == null || value == JSONObject.NULL || isLink(value)) null else value
        }

        val input = objects(definition.optJSONArray("inputs")).firstOrNull { it.optString("name") == key }
        // Only the first target is read here. `defaultOf`, by contrast, requires all targets to
        // agree.
        val target = input?.let { targetsOf(it).firstOrNull() } ?: return null
        val instance = interior.optJSONObject(target.first) ?: return null
        val inner = instance.optString("class_type")
        if (definitions.has(inner)) {
            return instanceValue(instance, target.second)
                ?: valueAt(definitions, inner, target.second, depth + 1)
        }
        val inputs = instance.optJSONObject("inputs") ?: return null
        val value = inputs.opt(target.second)
        return if (value == null || value == JSONObject.NULL || isLink(value)) null else value
    }

    /**
     * The value the declared input [key] would take if no instance overrode
     * it, read from every interior input it feeds. Null when a target is
     * missing, holds no literal value, or the targets disagree.
     */
    fun defaultOf(
        definitions: JSONObject,
        definitionId: String,
        key: String,
        depth: Int = 0,
    ): Any? {
        if (depth > MAX_DEPTH) return null
        val definition = definitions.optJSONObject(definitionId) ?: return null
        val interior = definition.optJSONObject("nodes") ?: return null

        val input = objects(definition.optJSONArray("inputs")).firstOrNull { it.optString("name") == key }
            ?: return null

        // `map` is inline, so this `return null` exits `defaultOf` itself. One missing interior
        // node makes the whole default null, not just that entry.
        val found = targetsOf(input).map { target ->
            val instance = interior.optJSONObject(target.first) ?: return null
            val inner = instance.optString("class_type")
            if (definitions.has(inner)) {
                instanceValue(instance, target.second)
                    ?: defaultOf(definitions, inner, target.second, depth + 1)
            } else {
                instance.optJSONObject("inputs")
                    ?.opt(target.second)
                    ?.takeIf { it != JSONObject.NULL && !isLink(it) }
            }
        }

        // Only a value every target agrees on counts as the default.
        val first = found.firstOrNull() ?: return null
        // Every target must hold a non-null value equal to the first. For example, targets holding
        // 20 and 20.0 agree, while 20 and a link give no default.
        return if (found.all { it != null && sameValue(it, first) }) first else null
    }

    /**
     * The literal value on a node input, or null when it is absent, a link,
     * or [name] is a promoted key.
     */
    private fun instanceValue(
        instance: JSONObject,
        name: String,
    ): Any? {
        if (isPromotedKey(name)) return null
        val inputs = instance.optJSONObject("inputs")
        val value = inputs?.opt(name) ?: return null
        return value.takeIf { it != JSONObject.NULL && !isLink(it) }
    }

    /**
     * Write [value] where [key] of [definitionId] points.
     *
     * A promoted key is written to the interior node it names; a declared
     * input is written to every interior input it feeds. Linked inputs are
     * left alone, and a promoted key on a nested instance is passed one
     * level further down.
     */
    fun setValueAt(
        definitions: JSONObject,
        definitionId: String,
        key: String,
        value: Any,
        depth: Int = 0,
    ) {
        if (depth > MAX_DEPTH) return
        val definition = definitions.optJSONObject(definitionId) ?: return
        val interior = definition.optJSONObject("nodes") ?: return

        if (isPromotedKey(key)) {
            setOn(interior, definitions, value, depth, key.substringBefore('/'), key.substringAfter('/'))
            return
        }

        val input = objects(definition.optJSONArray("inputs")).firstOrNull { it.optString("name") == key }
            ?: return
        targetsOf(input).forEach { target ->
            setOn(interior, definitions, value, depth, target.first, target.second)
        }
    }

    /** Write [value] to one node input of an interior, following nested subgraphs. */
    private fun setOn(
        interior: JSONObject,
        definitions: JSONObject,
        value: Any,
        depth: Int,
        nodeId: String,
        name: String,
    ) {
        val instance = interior.optJSONObject(nodeId) ?: return
        val inner = instance.optString("class_type")
        // A plain name on a nested instance is written onto that instance, not into its
        // definition. That shadows the inner default instead of changing it.
        if (definitions.has(inner)) {
            if (isPromotedKey(name)) {
                setValueAt(definitions, inner, name, value, depth + 1)
            } else {
                val inputs = instance.optJSONObject("inputs") ?: JSONObject().also { instance.put("inputs", it) }
                // Linked inputs are never overwritten, and a missing `inputs` object is created.
                if (!isLink(inputs.opt(name))) inputs.put(name, value)
            }
        } else {
            val inputs = instance.optJSONObject("inputs") ?: JSONObject().also { instance.put("inputs", it) }
            if (!isLink(inputs.opt(name))) inputs.put(name, value)
        }
    }

    /** Whether two values are the same once stored, since JSON numbers are lenient. */
    private fun sameValue(a: Any?, b: Any?): Boolean {
        // Numbers compare as doubles, so 5 and 5.0 match.
        if (a is Number && b is Number) return a.toDouble() == b.toDouble()
        if (a == null || b == null) return a == b
        // The string fallback also makes "5" match the number 5.
        return a == b || a.toString() == b.toString()
    }

    /** Every `(name, type)` port on a side of one definition, links not followed. */
    fun portsOf(definitions: JSONObject, definitionId: String, key: String): List<Pair<String, String>> {
        val definition = definitions.optJSONObject(definitionId)
        return objects(definition?.optJSONArray(key)).map { it.optString("name") to it.optString("type", "*") }
    }

    /**
     * The deepest `(class_type, input)` a definition ultimately writes to,
     * following nested subgraphs and promoted keys. Null when the chain
     * dead-ends.
     */
    private fun realInputIn(
        definitions: JSONObject,
        definitionId: String,
        key: String,
        depth: Int = 0,
    ): Pair<String, String>? {
        if (depth > MAX_DEPTH) return null
        val definition = definitions.optJSONObject(definitionId) ?: return null
        val interior = definition.optJSONObject("nodes") ?: return null

        val target = if (isPromotedKey(key)) {
            key.substringBefore('/') to key.substringAfter('/')
        } else {
            val input = objects(definition.optJSONArray("inputs")).firstOrNull { it.optString("name") == key }
                ?: return null
            targetsOf(input).firstOrNull() ?: return null
        }
        val instance = interior.optJSONObject(target.first) ?: return null
        val inner = instance.optString("class_type") ?: return null
        return if (definitions.has(inner)) {
            realInputIn(definitions, inner, target.second, depth + 1)
        } else {
            inner to target.second
        }
    }

    /**
     * The `(class_type, input)` an input named [input] on the outer node
     * [nodeId] writes to, following nested subgraphs. Null when the node or
     * the chain is missing.
     */
    fun realInput(root: JSONObject, nodeId: String, input: String): Pair<String, String>? {
        val instance = nodesOf(root).optJSONObject(nodeId) ?: return null
        val classType = instance.optString("class_type") ?: return null
        val definitions = definitionsOf(root)
        // A node that is not a subgraph instance maps to itself.
        return if (definitions != null && definitions.has(classType)) {
            realInputIn(definitions, classType, input)
        } else {
            classType to input
        }
    }

    /**
     * The declared input of the real node type that [key] of [definitionId]
     * ultimately writes to, so constraints from any number of levels apply.
     */
    private fun inputDefinitionAt(
        definitions: JSONObject,
        definitionId: String,
        key: String,
        lookup: (String) -> NodeTypeDefinition?,
    ): InputDefinition? {
        val real = realInputIn(definitions, definitionId, key) ?: return null
        val type = lookup(real.first) ?: return null
        return type.inputs?.firstOrNull { it.name == real.second }
    }

    /**
     * Materialise every definition as a [NodeTypeDefinition] keyed by its id.
     *
     * Declared inputs take their constraints from the real input they feed,
     * falling back to the declared type. Keys in [promotedKeys] for a
     * definition are appended when they resolve to a real input.
     */
    fun nodeTypes(
        definitions: JSONObject?,
        promotedKeys: Map<String, List<String>>,
        lookup: (String) -> NodeTypeDefinition?,
    ): Map<String, NodeTypeDefinition> {
        if (definitions == null) return emptyMap()
        // The keys are copied before mapping. `getJSONObject` throws `JSONException` when an entry
        // is not an object.
        return definitions.keys().asSequence().toList().associateWith { id ->
            val definition = definitions.getJSONObject(id)
            val declared = portsOf(definitions, id, "inputs").map { (name, type) ->
                inputDefinitionAt(definitions, id, name, lookup)?.let { it.copy(name, it.type, false) }
                    ?: InputDefinition(name, type, false)
            }
            // Duplicate promoted keys are collapsed, and keys that resolve to no real input are
            // dropped.
            val promoted = promotedKeys[id].orEmpty().distinct().mapNotNull { key ->
                inputDefinitionAt(definitions, id, key, lookup)?.let { it.copy(key, it.type, false) }
            }
            val outputs = portsOf(definitions, id, "outputs").map { (name, type) -> OutputSlot(type, name) }
            NodeTypeDefinition(
                id,
                SUBGRAPH_CATEGORY,
                declared + promoted,
                outputs,
                definition.optString("name").ifEmpty { null },
            )
        }
    }

    /**
     * Write onto every instance the defaults of its declared inputs it does
     * not set itself, plus the current values of its promoted keys. The
     * `promoted` list is folded into the inputs and removed.
     */
    fun expose(root: JSONObject) {
        val definitions = definitionsOf(root) ?: return
        val nodes = nodesOf(root)
        for (id in nodes.keys()) {
            val node = nodes.optJSONObject(id) ?: continue
            val classType = node.optString("class_type")
            val definition = definitions.optJSONObject(classType) ?: continue
            val inputs = node.optJSONObject("inputs") ?: JSONObject().also { node.put("inputs", it) }
            val promoted = node.optJSONArray(PROMOTED_KEY)
            // The list is detached before folding, and entries that are not promoted keys are
            // discarded.
            node.remove(PROMOTED_KEY)

            // The instance's own inputs are copied first, so they take precedence over defaults
            // and promoted values.
            val exposed = JSONObject()
            for (name in inputs.keys()) {
                exposed.put(name, inputs.get(name))
            }
            for (input in objects(definition.optJSONArray("inputs"))) {
                val name = input.optString("name")
                // Ports without a name are skipped.
                if (name.isEmpty() || exposed.has(name)) continue
                defaultOf(definitions, classType, name)?.let { exposed.put(name, it) }
            }
            if (promoted != null) {
                for (i in 0 until promoted.length()) {
                    // A promoted key the instance already sets keeps that value.
                    val key = promoted.optString(i).takeIf { isPromotedKey(it) } ?: continue
                    if (exposed.has(key)) continue
                    valueAt(definitions, classType, key)?.let { exposed.put(key, it) }
                }
            }
            node.put("inputs", exposed)
        }
    }

    /**
     * Undo [expose]: drop instance inputs equal to their default, move
     * promoted values back into the definitions and record their keys under
     * `promoted`. With [prune], unused definitions are removed afterwards.
     */
    fun absorb(root: JSONObject, prune: Boolean = true) {
        val definitions = definitionsOf(root) ?: return
        // Compare against the definitions as they were before any write-back.
        val pristine = JSONObject(definitions.toString())
        val nodes = nodesOf(root)
        for (id in nodes.keys()) {
            val node = nodes.optJSONObject(id) ?: continue
            val classType = node.optString("class_type")
            val definition = definitions.optJSONObject(classType) ?: continue
            val inputs = node.optJSONObject("inputs") ?: continue
            val declared = objects(definition.optJSONArray("inputs")).map { it.optString("name") }.toSet()
            val promoted = node.optJSONArray(PROMOTED_KEY) ?: JSONArray()

            // The keys are copied because the loop removes entries from `inputs`.
            for (key in inputs.keys().asSequence().toList()) {
                val value = inputs.opt(key)
                if (!isPromotedKey(key)) {
                    // Links and undeclared inputs always stay on the instance.
                    if (key in declared && !isLink(value) &&
                        sameValue(value, defaultOf(pristine, classType, key))
                    ) {
                        inputs.remove(key)
                    }
                } else {
                    if ((0 until promoted.length()).none { promoted.optString(it) == key }) {
                        promoted.put(key)
                    }
                    // A value equal to the pristine one is not written back, which leaves the
                    // definition untouched.
                    if (value != null && value != JSONObject.NULL && !isLink(value) &&
                        !sameValue(value, valueAt(pristine, classType, key))
                    ) {
                        setValueAt(definitions, classType, key, value)
                    }
                    // A promoted key never stays on the instance. It survives only as an entry in
                    // `promoted`, even when its value was null or a link.
                    inputs.remove(key)
                }
            }
            // An empty list is removed rather than stored.
            if (promoted.length() > 0) node.put(PROMOTED_KEY, promoted) else node.remove(PROMOTED_KEY)
        }
        if (prune) pruneUnused(root)
    }

    /** Remove definitions no instance reaches from the top-level nodes. */
    private fun pruneUnused(root: JSONObject) {
        val definitions = definitionsOf(root) ?: return
        val used = LinkedHashSet<String>()

        fun visit(nodes: JSONObject?, depth: Int) {
            if (nodes == null || depth > MAX_DEPTH) return
            for (id in nodes.keys()) {
                val node = nodes.optJSONObject(id) ?: continue
                val classType = node.optString("class_type") ?: continue
                // `add` returns false for a type already seen, so each definition is visited once
                // even when definitions reference each other.
                if (definitions.has(classType) && used.add(classType)) {
                    visit(definitions.optJSONObject(classType)?.optJSONObject("nodes"), depth + 1)
                }
            }
        }

        visit(nodesOf(root), 0)
        val unused = definitions.keys().asSequence().filter { it !in used }.toList()
        unused.forEach { definitions.remove(it) }
        if (unused.isNotEmpty()) {
            DebugLogger.d(TAG, "Removed ${unused.size} unused subgraph definitions")
        }
        // The field is dropped when empty, so `definitionsOf` then returns null.
        if (definitions.length() == 0) root.remove("subgraphs")
    }

    fun exposeJson(json: String): String = transform(json) { expose(it) }

    fun absorbJson(json: String): String = transform(json) { absorb(it) }

    /** Apply [block] to [json] when it declares subgraphs, else return it unchanged. */
    private fun transform(json: String, block: (JSONObject) -> Unit): String {
        // The substring check avoids parsing JSON that cannot contain definitions.
        if (json.contains("\"subgraphs\"")) {
            try {
                val root = JSONObject(json)
                if (definitionsOf(root) != null) {
                    block(root)
                    // The result is re-serialised by org.json, so its formatting can differ from
                    // the input.
                    return root.toString()
                }
            } catch (e: Exception) {
                // Unparseable input is returned unchanged.
            }
        }
        return json
    }

    /** Name of the declared input of [definitionId] that feeds [input] of [nodeId], or null. */
    private fun portFeeding(definitions: JSONObject, definitionId: String, nodeId: String, input: String): String? =
        objects(definitions.optJSONObject(definitionId)?.optJSONArray("inputs"))
            .firstOrNull { port -> targetsOf(port).any { it.first == nodeId && it.second == input } }
            ?.optString("name")

    /**
     * Map an input on a flattened node id back to the top-level instance and
     * the key it is exposed under there: a declared input name where one
     * feeds it, otherwise a promoted key.
     */
    fun exposedAddress(root: JSONObject, flatNodeId: String, input: String): Pair<String, String> {
        val path = flatNodeId.split(ID_SEPARATOR)
        val definitions = definitionsOf(root)
        // A single-segment id is already a top-level node.
        if (path.size == 1 || definitions == null) return flatNodeId to input

        val types = ArrayList<String>()
        var classType = nodesOf(root).optJSONObject(path[0])?.optString("class_type")
            ?: return flatNodeId to input
        types.add(classType)
        // The middle segments are instance ids and the last segment is the real node, so the loop
        // stops one short.
        for (i in 1 until path.size - 1) {
            classType = definitions.optJSONObject(classType)
                ?.optJSONObject("nodes")
                ?.optJSONObject(path[i])
                ?.optString("class_type")
                ?: return flatNodeId to input
            types.add(classType)
        }

        // Worked example: flat id "5:12:3" with input "seed". The key starts as the declared port
        // of the innermost type feeding (3, seed), else "3/seed". Each outer level either maps it
        // to its own port or prefixes the node id, for example "12/3/seed". The result is ("5",
        // key).
        var key = portFeeding(definitions, types.last(), path.last(), input)
            ?: "${path.last()}$PATH_SEPARATOR$input"
        for (level in types.size - 2 downTo 0) {
            val nodeId = path[level + 1]
            // Once a key becomes a promoted path it stays one at every outer level, because ports
            // only feed plain input names.
            val outer = if (isPromotedKey(key)) null else portFeeding(definitions, types[level], nodeId, key)
            key = outer ?: "$nodeId$PATH_SEPARATOR$key"
        }
        return path[0] to key
    }

    /** Record the promoted [key] on instance [nodeId] unless it is already listed. */
    fun promote(root: JSONObject, nodeId: String, key: String) {
        if (!isPromotedKey(key)) return
        val node = nodesOf(root).optJSONObject(nodeId) ?: return
        val promoted = node.optJSONArray(PROMOTED_KEY) ?: JSONArray().also { node.put(PROMOTED_KEY, it) }
        if ((0 until promoted.length()).any { promoted.optString(it) == key }) return
        promoted.put(key)
    }

    /**
     * A copy of [root] with every subgraph instance inlined. Interior nodes
     * get ids prefixed with their instance path and links across the
     * boundary are rewired to their real sources.
     */
    fun flatten(root: JSONObject): JSONObject {
        // All work happens on a copy, so the caller's object is never changed.
        val copy = JSONObject(root.toString())
        if (definitionsOf(copy) == null) return copy
        // An instance that sets promoted values gets its own copy of its definition, so another
        // instance of the same definition can't overwrite them when they are absorbed.
        val nodes = nodesOf(copy)
        for (id in nodes.keys()) {
            val node = nodes.optJSONObject(id) ?: continue
            val classType = node.optString("class_type")
            val definition = definitionsOf(copy)?.optJSONObject(classType) ?: continue
            if (node.optJSONObject("inputs")?.keys()?.asSequence()?.any { isPromotedKey(it) } != true) continue
            val own = "$classType$ID_SEPARATOR$id"
            definitionsOf(copy)?.put(own, JSONObject(definition.toString()))
            node.put("class_type", own)
        }
        // Absorbing first writes promoted values into the definitions and drops inputs that equal
        // their default, so interior nodes emit the values the instance chose. It also prunes
        // unused definitions, which may remove them all.
        absorb(copy)
        val definitions = definitionsOf(copy)
        // All definitions were pruned, so nothing remains to inline.
        if (definitions == null) {
            copy.remove("subgraphs")
            return copy
        }
        val wrapped = copy.optJSONObject("nodes") != null
        copy.remove("subgraphs")
        val out = JSONObject()
        // The root level has no prefix and no definition, and its boundary inputs bind to nothing.
        Level(definitions, nodesOf(copy), "", 0, { null }, null, out, 0).emit()
        if (wrapped) {
            copy.put("nodes", out)
            copy.remove("subgraphs")
            return copy
        }
        return out
    }

    fun flattenJson(json: String): String {
        if (json.contains("\"subgraphs\"")) {
            try {
                val root = JSONObject(json)
                if (definitionsOf(root) != null) {
                    return flatten(root).toString()
                }
            } catch (e: Exception) {
                // Unparseable input is returned unchanged.
            }
        }
        return json
    }

    /** One nesting level while flattening: a node table and how its boundary inputs are bound. */
    private class Level(
        private val definitions: JSONObject,
        private val nodes: JSONObject,
        private val prefix: String,
        private val inheritedMode: Int,
        private val binding: (Int) -> Source?,
        private val definition: JSONObject?,
        private val out: JSONObject,
        private val depth: Int,
    ) {
        /** Interior `(nodeId, input)` to the index of the boundary input feeding it. */
        private val fed = LinkedHashMap<Pair<String, String>, Int>()
        private val children = LinkedHashMap<String, Level>()
        private val bindings = LinkedHashMap<Int, Source?>()
        private val resolving = LinkedHashSet<Int>()

        /**
         * If two boundary inputs feed the same interior input, the later index wins.
         */
        init {
            objects(definition?.optJSONArray("inputs")).forEachIndexed { index, input ->
                targetsOf(input).forEach { fed[it] = index }
            }
        }

        private val resolvingOutputs = LinkedHashSet<Int>()

        /** The source bound to boundary input [index], cached; null on a cycle. */
        private fun bound(index: Int): Source? {
            if (bindings.containsKey(index)) return bindings[index]
            // Re-entering an index already being resolved returns null and breaks a cycle. Only a
            // finished result is cached.
            if (!resolving.add(index)) return null
            val source = binding(index)
            bindings[index] = source
            resolving.remove(index)
            return source
        }

        /** The level for the subgraph instance [id] in this table, or null. */
        private fun child(id: String): Level? {
            children[id]?.let { return it }
            // Past the depth cap no child is built, so links into that instance resolve to null.
            if (depth >= MAX_DEPTH) return null
            val instance = nodes.optJSONObject(id) ?: return null
            val inner = definitions.optJSONObject(instance.optString("class_type")) ?: return null
            val values = instance.optJSONObject("inputs") ?: JSONObject()
            val names = objects(inner.optJSONArray("inputs")).map { it.optString("name") }
            // A zero mode inherits the enclosing mode, so a non-zero mode on an instance applies
            // to every node inside it.
            val mode = instance.optInt("mode", 0).takeIf { it != 0 } ?: inheritedMode
            val level = Level(
                definitions,
                inner.optJSONObject("nodes") ?: JSONObject(),
                "$prefix$id$ID_SEPARATOR",
                mode,
                { index ->
                    val name = names.getOrNull(index)
                    if (name == null) {
                        null
                    } else {
                        // If this instance's own input is wired to a boundary input of the
                        // enclosing level, it resolves through that outer binding. Otherwise it
                        // uses the instance's literal value or link.
                        fed[id to name]?.let { bound(it) } ?: sourceOfValue(values.opt(name))
                    }
                },
                inner,
                out,
                depth + 1,
            )
            children[id] = level
            return level
        }

        /** The source behind output [index] of this level's definition. */
        fun output(index: Int): Source? {
            val port = definition?.optJSONArray("outputs")?.optJSONObject(index) ?: return null
            // Output cycles yield null. The guard is released in `finally`, so results are
            // recomputed on every call rather than cached.
            if (!resolvingOutputs.add(index)) return null
            try {
                return when {
                    port.optJSONArray("source") != null -> sourceOf(port.getJSONArray("source"))
                    // A missing index becomes -1, which no binding resolves, giving null.
                    port.has("input") -> bound(port.optInt("input", -1))
                    port.has("value") -> sourceOfValue(port.opt("value"))
                    else -> null
                }
            } finally {
                resolvingOutputs.remove(index)
            }
        }

        private fun sourceOf(link: JSONArray): Source? {
            val nodeId = link.optString(0)
            val node = nodes.optJSONObject(nodeId)
            // A link to a subgraph instance is replaced by whatever that instance's output
            // resolves to.
            if (node != null && definitions.has(node.optString("class_type"))) {
                return child(nodeId)?.output(link.optInt(1))
            }
            // Real nodes are addressed by their flattened id, such as "5:12:3".
            return Source.Link(prefix + nodeId, link.optInt(1))
        }

        private fun sourceOfValue(value: Any?): Source? {
            if (value == null || value == JSONObject.NULL) return null
            return if (isLink(value)) sourceOf(value as JSONArray) else Source.Value(value)
        }

        private fun JSONObject.putSource(key: String, source: Source?) {
            when (source) {
                is Source.Link -> put(key, JSONArray().put(source.nodeId).put(source.slot))
                is Source.Value -> put(key, source.value)
                // A null source removes the input, so a link whose real source cannot be found is
                // dropped.
                null -> remove(key)
            }
        }

        /** Write every real node of this level, and of nested levels, into [out]. */
        fun emit() {
            if (depth > MAX_DEPTH) {
                DebugLogger.w(TAG, "Subgraphs nested too deep, not flattened further")
                return
            }
            for (id in nodes.keys().asSequence().toList()) {
                val node = nodes.optJSONObject(id) ?: continue
                if (definitions.has(node.optString("class_type"))) {
                    child(id)?.emit()
                    continue
                }

                val inputs = JSONObject()
                val original = node.optJSONObject("inputs")
                if (original != null) {
                    for (name in original.keys()) {
                        val value = original.get(name)
                        if (isLink(value)) {
                            inputs.putSource(name, sourceOf(value as JSONArray))
                        } else {
                            inputs.put(name, value)
                        }
                    }
                }
                // Boundary bindings override any value the interior node stored on the same input.
                // A null binding leaves the stored value in place.
                for ((target, index) in fed) {
                    if (target.first == id) {
                        bound(index)?.let { inputs.putSource(target.second, it) }
                    }
                }

                // The node is copied so every other field carries over unchanged.
                val flat = JSONObject(node.toString())
                flat.put("inputs", inputs)
                // The `promoted` list is dropped from emitted nodes.
                flat.remove(PROMOTED_KEY)
                val mode = node.optInt("mode", 0).takeIf { it != 0 } ?: inheritedMode
                if (mode != 0) flat.put("mode", mode)
                out.put(prefix + id, flat)
            }
        }
    }

    /** Where a flattened input gets its value: a link to a real node or a literal. */
    private sealed interface Source {
        data class Link(val nodeId: String, val slot: Int) : Source

        data class Value(val value: Any) : Source
    }
}
