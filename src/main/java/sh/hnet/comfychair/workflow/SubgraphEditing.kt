package sh.hnet.comfychair.workflow

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object SubgraphEditing {
    /** Largest valid name length. */
    const val MAX_NAME_LENGTH = 45

    /**
     * level is the copied level with the instance in place of the selection. definitions is the
     * copy with the new definition stored under definitionId.
     */
    class Made(val level: JSONObject, val definitions: JSONObject, val definitionId: String)

    /**
     * What an unpack created at the level that used to hold one instance.
     *
     * [nodeIds] maps each inner node id the instance owned to its fresh id back there.
     */
    class Unpacked(val level: JSONObject, val nodeIds: Map<String, String>)

    /**
     * Only the direct children of nodes whose class_type equals definitionId count. Non-object
     * entries are skipped.
     */
    private fun instancesIn(nodes: JSONObject, definitionId: String): List<String> =
        nodes.keys().asSequence().filter { nodes.optJSONObject(it)?.optString("class_type") == definitionId }.toList()

    private fun link(nodeId: String, slot: Int): JSONArray = JSONArray().put(nodeId).put(slot)

    // Picks a slot name that nothing in [taken] uses yet, and claims it.
    private fun unique(name: String, taken: MutableSet<String>): String {
        // An empty name falls back to "input" before it is made unique.
        val picked = uniqueName(name.ifEmpty { "input" }) { it in taken }
        taken.add(picked)
        return picked
    }

    /**
     * How boundary links a selection would cross: (inputs fed from outside, outputs consumed outside).
     */
    fun crossingCounts(nodes: JSONObject, selected: Set<String>): Pair<Int, Int> {
        // Both sets are keyed on the source link, as make is, so one source feeding several nodes
        // counts once.
        val inputs = LinkedHashSet<Pair<String, Int>>()
        val outputs = LinkedHashSet<Pair<String, Int>>()
        for (id in nodes.keys()) {
            val node = nodes.optJSONObject(id) ?: continue
            val nodeInputs = node.optJSONObject("inputs") ?: continue
            for (key in nodeInputs.keys()) {
                val value = nodeInputs.opt(key)
                if (!isLink(value)) continue
                val link = (value as JSONArray).optString(0) to value.optInt(1)

                if (id in selected && link.first !in selected) inputs.add(link)
                if (id !in selected && link.first in selected) outputs.add(link)
            }
        }
        return inputs.size to outputs.size
    }

    /**
     * Packs [selected] nodes and [selectedNotes] of [level] into a new subgraph definition.
     *
     * Boundary links become the subgraph's interface: a link entering from outside becomes an input
     * (one per source link, shared by however many targets want it), a source slot read outside
     * becomes an output. [kept] gives the value an inner input keeps once its outside link moves to
     * the instance; an input without one is dropped.
     */
    fun make(
        level: JSONObject,
        definitions: JSONObject,
        selected: Set<String>,
        selectedNotes: Set<Int>,
        name: String,
        instanceId: String,
        kept: Map<Pair<String, String>, Any>,
        typeOf: (String, Int) -> String,
        outputNameOf: (String, Int) -> String,
        promote: Set<Pair<String, String>>,
        position: Pair<Float, Float>?,
    ): Made {
        // Both are deep copies made through a string round trip, so the caller's level and
        // definitions stay unchanged.
        val nextLevel = JSONObject(level.toString())
        val nodes = nextLevel.getJSONObject("nodes")
        val nextDefs = JSONObject(definitions.toString())
        val definitionId = UUID.randomUUID().toString()

        val subNodes = JSONObject()
        // Selected ids missing from the level are skipped.
        for (id in selected.filter(nodes::has)) {
            subNodes.put(id, nodes.getJSONObject(id))
            nodes.remove(id)
        }

        // external source link -> its input. Keyed on the link, not the target: one `x` feeding two
        // selected nodes is one pin with two targets.
        val inputs = JSONArray()
        val inputIndex = mutableMapOf<Pair<String, Int>, Int>()
        val usedInputs = mutableSetOf<String>()
        val instanceInputs = JSONObject()
        for (nodeId in subNodes.keys().asSequence().toList()) {
            val packed = subNodes.getJSONObject(nodeId)
            val nodeInputs = packed.optJSONObject("inputs") ?: continue
            // The keys are snapshotted because inputs are removed inside the loop, which would
            // disturb a live key iterator.
            for (key in nodeInputs.keys().asSequence().toList()) {
                val value = nodeInputs.opt(key)
                if (!isLink(value)) continue
                value as JSONArray
                val source = value.optString(0) to value.optInt(1)
                // A link between two selected nodes stays inside the definition as it is.
                if (source.first in selected) continue

                var index = inputIndex[source]
                if (index == null) {
                    // The pin is named after the last `/` segment of the key, so `a/seed` gives
                    // `seed`. A name already taken gets a unique variant.
                    val slot = unique(key.substringAfterLast('/'), usedInputs)
                    inputs.put(
                        JSONObject().put("name", slot)
                            .put("type", typeOf(source.first, source.second))
                            .put("targets", JSONArray())
                    )
                    // The instance input shares the pin's name and links to the original outside
                    // source.
                    instanceInputs.put(slot, link(source.first, source.second))
                    index = inputs.length() - 1
                    inputIndex[source] = index
                }
                inputs.getJSONObject(index).getJSONArray("targets").put(JSONArray().put(nodeId).put(key))

                // The link now arrives through the instance; the inner input keeps its kept value or goes.
                val widget = kept[nodeId to key]
                // A null from kept means the input is removed, not set to null.
                if (widget != null) nodeInputs.put(key, widget) else nodeInputs.remove(key)
            }
        }

        // source slot consumed outside -> its output
        val outputs = JSONArray()
        val outputIndex = mutableMapOf<Pair<String, Int>, Int>()
        val usedOutputs = mutableSetOf<String>()
        // Selected nodes were already removed and the instance is not added until later, so this
        // scans only the nodes left outside the selection.
        for (id in nodes.keys()) {
            val node = nodes.optJSONObject(id) ?: continue
            val nodeInputs = node.optJSONObject("inputs") ?: continue
            for (key in nodeInputs.keys().asSequence().toList()) {
                val value = nodeInputs.opt(key)
                if (!isLink(value)) continue
                value as JSONArray
                val source = value.optString(0) to value.optInt(1)
                if (source.first !in selected) continue

                var index = outputIndex[source]
                if (index == null) {
                    val slot = unique(outputNameOf(source.first, source.second), usedOutputs)
                    outputs.put(
                        JSONObject().put("name", slot)
                            .put("type", typeOf(source.first, source.second))
                            .put("source", link(source.first, source.second))
                    )
                    index = outputs.length() - 1
                    outputIndex[source] = index
                }
                // The slot index is the output's position in the outputs array, and unpack reads
                // it back by that position. A second outside reader of the same source reuses the
                // slot.
                nodeInputs.put(key, link(instanceId, index))
            }
        }

        // A group whose members all lie in the selection (nodes and selected notes) moves into the
        // definition. Any other group stays behind with its remaining members; one left with none goes.
        val selectedNoteMemberIds = selectedNotes.map { WorkflowNote.noteIdToMemberId(it) }
        // Note member ids count as taken, so a group made of selected nodes and selected notes
        // moves whole.
        val takenNodes = selected + selectedNoteMemberIds.toSet()
        val groups = JSONArray()
        val remaining = JSONArray()
        for (group in objects(nextLevel.optJSONArray("groups"))) {
            val members = group.optJSONArray("member_nodes")
            val ids = members?.let { m -> (0 until m.length()).map(m::optString) } ?: emptyList()
            when {
                // A group with no members takes the else branch, leaves an empty list, and is
                // dropped.
                ids.isNotEmpty() && ids.all { it in takenNodes } -> groups.put(group)
                else -> {
                    val left = ids.filter { it !in takenNodes }
                    if (left.isNotEmpty()) remaining.put(group.put("member_nodes", JSONArray(left)))
                }
            }
        }
        nextLevel.put("groups", remaining)

        // Selected notes move into the definition; the rest stay.
        val notesIn = JSONArray()
        val notesOut = JSONArray()
        for (note in objects(nextLevel.optJSONArray("notes"))) {
            // A note without an id reads as 0.
            if (note.optInt("id") in selectedNotes) notesIn.put(note) else notesOut.put(note)
        }
        nextLevel.put("notes", notesOut)

        val definition = JSONObject()
            .put("name", name)
            .put("inputs", inputs)
            .put("outputs", outputs)
            .put("nodes", subNodes)
        if (groups.length() > 0) definition.put("groups", groups)
        if (notesIn.length() > 0) definition.put("notes", notesIn)
        nextDefs.put(definitionId, definition)

        val meta = JSONObject().put("title", name)
        // The position is stored as doubles.
        if (position != null) meta.put("position", JSONArray().put(position.first.toDouble()).put(position.second.toDouble()))

        // Promoted widgets of the packed nodes, as `nodeId/widget`.
        val promoted = JSONArray()
        for ((nodeId, widget) in promote) {
            // Promotions naming nodes outside the selection are ignored.
            if (nodeId in selected) promoted.put("$nodeId/$widget")
        }

        // The instance's class_type is the definition id, which is how instancesIn later finds
        // instances.
        val instance = JSONObject().put("class_type", definitionId).put("inputs", instanceInputs).put("_meta", meta)
        if (promoted.length() > 0) instance.put("promoted", promoted)
        nodes.put(instanceId, instance)
        return Made(nextLevel, nextDefs, definitionId)
    }

    /**
     * Dissolves the subgraph instance [instanceId] at the level that holds it, returning the level with
     * the definition's nodes in its place, or null when there is no such node or no such definition.
     *
     * Every inner node gets a fresh id. Inner links are remapped through the same table (a link whose
     * source was not re-minted is left pointing where it did).
     *
     * The values supplied to the instance's inputs go to the inner slots those inputs drove, and links
     * read from the instance's outputs are rewired to what fed each output.
     */
    fun unpack(
        level: JSONObject,
        definitions: JSONObject,
        instanceId: String,
        newNodeId: () -> String,
        newGroupId: () -> Int,
        newNoteId: () -> Int,
        offset: Pair<Float, Float>?,
    ): Unpacked? {
        // Only the level is copied. Definitions are only read, and inner nodes are copied before
        // they are edited.
        val nextLevel = JSONObject(level.toString())
        val nodes = nextLevel.getJSONObject("nodes")
        val instance = nodes.optJSONObject(instanceId) ?: return null
        val definition = definitions.optJSONObject(instance.optString("class_type")) ?: return null

        val inner = definition.optJSONObject("nodes") ?: JSONObject()
        val innerIds = inner.keys().asSequence().toList()
        // Every inner id gets its fresh id before any link is rewritten, so links between inner
        // nodes resolve whatever order the nodes come in.
        val idMap = innerIds.associateWith { newNodeId() }

        val instanceInputs = instance.optJSONObject("inputs") ?: JSONObject()
        // The instance's mode, passed on to the dissolved nodes below.
        val instanceMode = instance.optInt("mode", 0)

        val specs = objects(definition.optJSONArray("inputs"))
        // A missing or JSON null value counts as not supplied.
        val supplied = specs.map { instanceInputs.opt(it.optString("name")).takeUnless { value -> value == null || value == JSONObject.NULL } }

        // top-left corner of the inner nodes' positions, used to move them to [offset]
        val innerBounds = innerIds.mapNotNull { id ->
            val pos = inner.getJSONObject(id).optJSONObject("_meta")?.optJSONArray("position") ?: return@mapNotNull null
            pos.optDouble(0).toFloat() to pos.optDouble(1).toFloat()
        }
        // The minimum is taken per axis. For example, positions (100,50) and (40,200) give an
        // origin of (40,50), and with an offset of (0,0) the first node lands at (60,0).
        val boundsOrigin = innerBounds.takeIf { it.isNotEmpty() }?.let { it.minOf { p -> p.first } to it.minOf { p -> p.second } }

        for ((oldId, newId) in idMap) {
            val copy = JSONObject(inner.getJSONObject(oldId).toString())

            val copyInputs = copy.optJSONObject("inputs")
            if (copyInputs != null) {
                for (key in copyInputs.keys().asSequence().toList()) {
                    val value = copyInputs.opt(key)
                    if (!isLink(value)) continue
                    value as JSONArray
                    // A source that was not re-minted, such as a link to an outside node, keeps
                    // its old id.
                    val mapped = idMap[value.optString(0)] ?: value.optString(0)
                    copyInputs.put(key, link(mapped, value.optInt(1)))
                }
            }

            // A node with a mode of its own keeps it; the rest take the instance's.
            if (instanceMode != 0 && copy.optInt("mode", 0) == 0) copy.put("mode", instanceMode)

            val meta = copy.optJSONObject("_meta")
            val pos = meta?.optJSONArray("position")
            // Shift the copy so the nodes' top-left corner lands at [offset], keeping their layout.
            if (offset != null && pos != null && boundsOrigin != null) {
                pos.put(0, pos.optDouble(0) - boundsOrigin.first + offset.first)
                pos.put(1, pos.optDouble(1) - boundsOrigin.second + offset.second)
            }

            nodes.put(newId, copy)
        }

        // Each supplied input value goes to the inner slots its input drove; links are copied.
        specs.forEachIndexed { pin, spec ->
            val value = supplied[pin] ?: return@forEachIndexed
            val targets = spec.optJSONArray("targets") ?: return@forEachIndexed
            for (t in 0 until targets.length()) {
                val target = targets.optJSONArray(t) ?: continue
                // Targets naming an id the definition did not contain are skipped.
                val targetNode = idMap[target.optString(0)]?.let(nodes::optJSONObject) ?: continue
                val nodeInputs = targetNode.optJSONObject("inputs") ?: JSONObject().also { targetNode.put("inputs", it) }
                nodeInputs.put(target.optString(1), if (isLink(value)) JSONArray(value.toString()) else value)
            }
        }

        // A promotion `<innerId>/<widget>` on the instance carries on to the inner node when that node
        // is itself a subgraph instance.
        val promoted = instance.optJSONArray("promoted")
        if (promoted != null) {
            for (index in 0 until promoted.length()) {
                val spec = promoted.optString(index)
                val widget = spec.substringAfter('/')
                // Only widgets accepted by Subgraphs.isPromotedKey are carried on.
                if (!Subgraphs.isPromotedKey(widget)) continue

                val target = idMap[spec.substringBefore('/')]?.let(nodes::optJSONObject) ?: continue
                // The promotion is carried only when the target's class_type names a known
                // definition.
                if (!definitions.has(target.optString("class_type"))) continue

                val list = target.optJSONArray("promoted") ?: JSONArray().also { target.put("promoted", it) }
                // The widget is added only once.
                if ((0 until list.length()).none { list.optString(it) == widget }) list.put(widget)
            }
        }

        val outputs = objects(definition.optJSONArray("outputs"))
        // The instance is removed first; the scan below then rewires every link that still names
        // it.
        nodes.remove(instanceId)

        for (id in nodes.keys()) {
            val node = nodes.optJSONObject(id) ?: continue
            val nodeInputs = node.optJSONObject("inputs") ?: continue
            for (key in nodeInputs.keys().asSequence().toList()) {
                val value = nodeInputs.opt(key)
                if (!isLink(value)) continue
                value as JSONArray
                if (value.optString(0) != instanceId) continue

                // The slot of a link to the instance indexes the definition's outputs array,
                // matching the index make assigned.
                val spec = outputs.getOrNull(value.optInt(1))
                // A link to an output the definition never declared is dropped.
                val replacement = when {
                    spec == null -> null
                    // an output fed from inside links to the re-minted node
                    spec.optJSONArray("source") != null -> {
                        val source = spec.getJSONArray("source")
                        link(idMap[source.optString(0)] ?: source.optString(0), source.optInt(1))
                    }
                    // an output passing an input through takes what was supplied to that input
                    spec.has("input") -> {
                        // A pass-through whose input was not supplied yields null, so the reading
                        // link is removed. Link values are copied so no two inputs share one
                        // array.
                        supplied.getOrNull(spec.optInt("input"))?.let { if (isLink(it)) JSONArray(it.toString()) else it }
                    }
                    // a stored value
                    spec.has("value") -> spec.opt("value")
                    else -> null
                }

                if (replacement != null) nodeInputs.put(key, replacement) else nodeInputs.remove(key)
            }
        }

        // The result always has groups and notes arrays, even when the definition brings none.
        val groups = nextLevel.optJSONArray("groups") ?: JSONArray().also { nextLevel.put("groups", it) }

        // The definition's notes and groups come back with fresh ids; group members are renamed to the
        // fresh note and node ids.
        val remintedNoteIds = mutableMapOf<Int, Int>()
        val notes = nextLevel.optJSONArray("notes") ?: JSONArray().also { nextLevel.put("notes", it) }
        for (note in objects(definition.optJSONArray("notes"))) {
            val copy = JSONObject(note.toString())
            val id = newNoteId()
            // Old note ids map to fresh ones so that group members naming notes can be renamed
            // below.
            remintedNoteIds[note.optInt("id")] = id
            notes.put(copy.put("id", id))
        }

        for (group in objects(definition.optJSONArray("groups"))) {
            val copy = JSONObject(group.toString())
            copy.optJSONArray("member_nodes")?.let { nodeMembers ->
                val remapped = (0 until nodeMembers.length()).map { i ->
                    val member = nodeMembers.optString(i)
                    // A member naming a note follows that note's fresh id.
                    val noteMember = WorkflowNote.memberIdToNoteId(member)
                        ?.let(remintedNoteIds::get)
                        ?.let { WorkflowNote.noteIdToMemberId(it) }
                    // The note mapping comes first, then the inner node mapping. Anything else
                    // stays as written.
                    noteMember ?: idMap[member] ?: member
                }
                copy.put("member_nodes", JSONArray(remapped))
            }
            // Each copied group gets a fresh id from newGroupId.
            groups.put(copy.put("id", newGroupId()))
        }

        return Unpacked(nextLevel, idMap)
    }

    /**
     * Renames input [from] of subgraph [definitionId] to [to] (or drops it when [to] is null) on each
     * of its instances inside the definitions, and in those definitions' input targets.
     */
    fun changeInputInDefinitions(definitions: JSONObject, definitionId: String, from: String, to: String?) {
        for (key in definitions.keys()) {
            val definition = definitions.optJSONObject(key) ?: continue
            val inner = definition.optJSONObject("nodes") ?: continue
            val driven = instancesIn(inner, definitionId).toSet()

            for (id in driven) {
                val nodeInputs = inner.getJSONObject(id).optJSONObject("inputs") ?: continue
                // A missing input is skipped. A JSON null value is still moved under the new name.
                val value = nodeInputs.opt(from) ?: continue
                nodeInputs.remove(from)
                if (to != null) nodeInputs.put(to, value)
            }
            // Targets are rewritten only in definitions that contain an instance; elsewhere no
            // target can name one of these ids.
            if (driven.isEmpty()) continue

            for (spec in objects(definition.optJSONArray("inputs"))) {
                val targets = spec.optJSONArray("targets") ?: continue
                val rewritten = JSONArray()
                for (t in 0 until targets.length()) {
                    val target = targets.optJSONArray(t) ?: continue
                    // Targets on other nodes or other slots are kept. A target on the renamed slot
                    // follows the new name, or is dropped when the input goes.
                    if (target.optString(0) !in driven || target.optString(1) != from) {
                        rewritten.put(target)
                    } else if (to != null) {
                        rewritten.put(JSONArray().put(target.optString(0)).put(to))
                    }
                }
                spec.put("targets", rewritten)
            }
        }
    }

    /**
     * Removes output [index] of subgraph [definitionId] from the links reading it inside every
     * definition, and moves links reading a later output down one slot. This covers the inner nodes'
     * inputs and the definitions' output sources.
     */
    fun removeOutputInDefinitions(definitions: JSONObject, definitionId: String, index: Int) {
        // The renumbered slot of [link], or null when the link reads the removed one.
        fun shifted(driven: Set<String>, index: Int, link: JSONArray): JSONArray? {
            // Links whose source is not an instance of definitionId are returned unchanged.
            if (link.optString(0) !in driven) return link
            return when {
                // Removing output 1 drops links to slot 1, moves slot 2 to 1, and leaves slot 0 as
                // it is. Links whose source is not an instance are returned unchanged.
                link.optInt(1) == index -> null
                link.optInt(1) > index -> link(link.optString(0), link.optInt(1) - 1)
                else -> link
            }
        }

        for (key in definitions.keys()) {
            val definition = definitions.optJSONObject(key) ?: continue
            val inner = definition.optJSONObject("nodes") ?: continue
            val driven = instancesIn(inner, definitionId).toSet()
            if (driven.isEmpty()) continue

            for (id in inner.keys()) {
                val node = inner.optJSONObject(id) ?: continue
                val nodeInputs = node.optJSONObject("inputs") ?: continue
                // The keys are snapshotted because inputs are removed inside the loop.
                for (name in nodeInputs.keys().asSequence().toList()) {
                    val value = nodeInputs.opt(name)
                    if (!isLink(value)) continue
                    val current = shifted(driven, index, value as JSONArray)
                    if (current == null) nodeInputs.remove(name) else nodeInputs.put(name, current)
                }
            }
            for (spec in objects(definition.optJSONArray("outputs"))) {
                val source = spec.optJSONArray("source") ?: continue
                val current = shifted(driven, index, source)
                // An output left without a source gives null on unpack unless it also has an input
                // or a value.
                if (current == null) spec.remove("source") else spec.put("source", current)
            }
        }
    }
}
