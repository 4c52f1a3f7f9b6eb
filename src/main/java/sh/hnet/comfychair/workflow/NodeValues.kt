/*
 * Decides which inputs of a workflow node a user may edit, and which edits really differ from the
 * node's current values. workflowValueOf reads a stored literal and falls back to the schema
 * default. changedInputNames compares each edit with that value using type-aware equality.
 * changedValueCount adds up these per-node results across the graph.
 */
package sh.hnet.comfychair.workflow

private val EDITABLE_TYPES = setOf("INT", "FLOAT", "STRING", "BOOLEAN", "ENUM")

fun workflowValueOf(node: WorkflowNode, definition: InputDefinition?, name: String): Any? {
    val stored =
        when (val input = node.inputs[name]) {
            is InputValue.Literal -> input.value
            else -> null
        }
    // An empty string counts as unset, so the definition's default is used instead. Without a
    // definition, the stored value is returned as it is.
    if (stored != null && stored != "") return stored
    definition ?: return stored
    return getEffectiveDefault(definition)
}

fun nodeValuesEqual(a: Any?, b: Any?, type: String): Boolean {
    if (a == b) return true
    if (a == null || b == null) return false
    return when (type) {
        "INT" -> {
            // Values are compared as Long, so 5, 5.0 and "5" are all equal, and any non-numeric
            // side makes the pair unequal.
            val x = numberValue(a)?.toLong() ?: return false
            val y = numberValue(b)?.toLong() ?: return false
            x == y
        }

        "FLOAT" -> numberValue(a)?.let { it == numberValue(b) } ?: false
        else -> a == b
    }
}

private fun numberValue(value: Any?): Double? =
    when (value) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    }

fun editableInputNames(
    node: WorkflowNode,
    nodeDefinition: NodeTypeDefinition?,
): List<String> {
    val fromSchema =
        nodeDefinition
            ?.inputs
            ?.filter { !it.forceInput && it.type in EDITABLE_TYPES }
            ?.map { it.name }
            .orEmpty()
    // If the schema gives no editable names, every stored input key is offered instead, before
    // connections and app-managed literals are dropped.
    val names = fromSchema.ifEmpty { node.inputs.keys.toList() }
    return names.filter { name ->
        when (val input = node.inputs[name]) {
            is InputValue.Connection -> false
            is InputValue.Literal -> !TemplateKeyRegistry.isAppManagedValue(input.value)
            else -> true
        }
    }
}

fun appManagedInputs(node: WorkflowNode): List<Pair<String, String>> =
    node.inputs.mapNotNull { (name, input) ->
        val raw = (input as? InputValue.Literal)?.value
        if (TemplateKeyRegistry.isAppManagedValue(raw)) name to raw.toString() else null
    }

@Suppress("ReturnCount")
fun changedInputNames(
    node: WorkflowNode,
    nodeDefinition: NodeTypeDefinition?,
    edits: Map<String, Any?>?,
): Set<String> {
    if (edits.isNullOrEmpty()) return emptySet()
    val changed = mutableMapOf<String, Any?>()
    for ((name, value) in edits) {
        val inputDef = nodeDefinition?.inputs?.firstOrNull { it.name == name }
        val origin = workflowValueOf(node, inputDef, name)
        val type =
            inputDef?.type
                ?: when (origin) {
                    is Int, is Long -> "INT"
                    is Number -> "FLOAT"
                    else -> "STRING"
                }
        if (!nodeValuesEqual(value, origin, type)) changed[name] = value
    }
    return changed.keys
}

fun changedValueCount(
    graph: WorkflowGraph,
    definitions: Map<String, NodeTypeDefinition>,
    edits: Map<String, Map<String, Any?>>,
): Int {
    var count = 0
    for ((nodeId, nodeEdits) in edits) {
        val node = graph.nodes.firstOrNull { it.id == nodeId } ?: continue
        count += changedInputNames(node, definitions[node.classType], nodeEdits).size
    }
    return count
}
