/*
 * Serializes custom workflow fields and their labels to and from JSON, and rewrites a workflow's
 * node inputs around them. place writes each field's placeholder string into the inputs it targets
 * and turns orphaned placeholders back into defaults, while apply later swaps placeholders for
 * typed values keyed by field id. Parsing drops malformed entries instead of failing, and fieldsOf
 * and labelsOf read the stored array and object out of a whole workflow JSON string, yielding
 * empty results when that text isn't valid JSON.
 */
package sh.hnet.comfychair.model

import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CustomFields {

    const val FIELDS_KEY = "customFields"

    const val LABELS_KEY = "fieldLabels"

    const val MAX_NAME_LENGTH = 40

    const val PLACEHOLDER_PREFIX = "field_"

    /**
     * Matches only an input string that is exactly one placeholder, capturing its 32-character
     * lowercase hex id; ids from newId fit because a UUID's string form without dashes is 32
     * lowercase hex digits.
     */
    val PLACEHOLDER = Regex("^\\{\\{field_([0-9a-f]{32})\\}\\}$")

    fun newId(): String = UUID.randomUUID().toString().replace("-", "")

    fun fromJson(array: JSONArray?): List<CustomField> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.run {
                // An entry is skipped if its id isn't 32 lowercase hex characters, its type isn't
                // a FieldValueType constant name, or it has no targets array.
                val id = optString("id").takeIf { it.matches(Regex("[0-9a-f]{32}")) } ?: return@run null
                val type = runCatching { FieldValueType.valueOf(optString("type")) }.getOrNull() ?: return@run null
                val targetsArray = optJSONArray("targets") ?: return@run null
                val targets = (0 until targetsArray.length()).mapNotNull { i ->
                    targetsArray.optJSONObject(i)?.let {
                        val node = it.optString("node")
                        val input = it.optString("input")
                        if (node.isNotEmpty() && input.isNotEmpty()) FieldTarget(node, input) else null
                    }
                }
                // Targets lacking a node or an input were dropped above, so a field left with no
                // usable target is dropped too.
                if (targets.isEmpty()) return@run null
                CustomField(id, optString("name").take(MAX_NAME_LENGTH), type, optString("default"), targets)
            }
        }
    }

    fun toJson(fields: List<CustomField>): JSONArray {
        val array = JSONArray()
        fields.forEach { field ->
            array.put(JSONObject().apply {
                put("id", field.id)
                put("name", field.name)
                put("type", field.type.name)
                put("default", field.default)
                put("targets", JSONArray().also { targets ->
                    field.targets.forEach { target ->
                        targets.put(JSONObject().put("node", target.nodeId).put("input", target.input))
                    }
                })
            })
        }
        return array
    }

    fun labelsFromJson(json: JSONObject?): Map<String, String> {
        if (json == null) return emptyMap()
        return json.keys().asSequence().mapNotNull { key ->
            json.optString(key).takeIf { it.isNotBlank() }?.let { key to it.take(MAX_NAME_LENGTH) }
        }.toMap()
    }

    @Throws(JSONException::class)
    fun labelsToJson(labels: Map<String, String>): JSONObject {
        val json = JSONObject()
        labels.forEach { (key, label) -> json.put(key, label) }
        return json
    }

    fun fieldsOf(workflowJson: String): List<CustomField> = runCatching {
        fromJson(JSONObject(workflowJson).optJSONArray(FIELDS_KEY))
    }.getOrDefault(emptyList())

    fun labelsOf(workflowJson: String): Map<String, String> = runCatching {
        labelsFromJson(JSONObject(workflowJson).optJSONObject(LABELS_KEY))
    }.getOrDefault(emptyMap())

    /**
     * Returns null when the text doesn't parse for the type: INT " 42 " gives 42L, FLOAT "NaN"
     * gives null, BOOLEAN "True" gives true but "yes" gives null, and STRING and LIST keep the
     * text unchanged.
     */
    fun typedValue(type: FieldValueType, text: String): Any? = when (type) {
        FieldValueType.INT -> text.trim().toLongOrNull()
        FieldValueType.FLOAT -> text.trim().toDoubleOrNull()?.takeIf { it.isFinite() }
        FieldValueType.BOOLEAN -> text.trim().lowercase().toBooleanStrictOrNull()
        FieldValueType.STRING, FieldValueType.LIST -> text
    }

    // Puts placeholders into targeted inputs and restores defaults where a placeholder is no longer targeted.
    @Throws(JSONException::class)
    fun place(nodesJson: JSONObject, fields: List<CustomField>, previous: List<CustomField> = emptyList()): List<CustomField> {
        // Keys each (node, input) pair to its field; when two fields target the same input, the
        // later one in the list wins.
        val byTarget = fields.flatMap { field -> field.targets.map { (it.nodeId to it.input) to field } }.toMap()
        // Previous fields let orphaned placeholders regain their old defaults; on an id clash the
        // current list wins because it comes last.
        val knownById = (previous + fields).associateBy { it.id }
        nodesJson.keys().forEach { nodeId ->
            nodesJson.optJSONObject(nodeId)?.optJSONObject("inputs")?.let { inputs ->
                inputs.keys().asSequence().toList().forEach { input ->
                    when (val field = byTarget[nodeId to input]) {
                        // An untargeted input still holding a placeholder is reset to the field's
                        // typed default, or to the raw default string if that doesn't parse, or to
                        // an empty string if neither list knows the id.
                        null -> {
                            (inputs.opt(input) as? String)?.let { PLACEHOLDER.find(it)?.groupValues?.get(1) }?.let { id ->
                                val known = knownById[id]
                                inputs.put(input, known?.let { typedValue(it.type, it.default) ?: it.default } ?: "")
                            }
                        }
                        else -> inputs.put(input, field.placeholder)
                    }
                }
            }
        }
        return fields
    }

    fun apply(workflowJson: String, fields: List<CustomField>, values: Map<String, String>): String {
        // With no fields there is nothing to replace, so the text is returned without parsing.
        if (fields.isEmpty()) return workflowJson
        return try {
            val root = JSONObject(workflowJson)
            // Node objects are read from a "nodes" object when present, otherwise from the root
            // itself.
            val nodes = root.optJSONObject("nodes") ?: root
            // A value that doesn't parse falls back to the default; if that fails too, the field
            // is skipped and its placeholders remain. For example, INT value "abc" with default
            // "7" writes 7.
            fields.forEach { field ->
                val typed = values[field.id]?.let { typedValue(field.type, it) }
                    ?: typedValue(field.type, field.default)
                    ?: return@forEach
                field.targets.forEach { target ->
                    nodes.optJSONObject(target.nodeId)?.optJSONObject("inputs")?.let { inputs ->
                        if (inputs.optString(target.input) == field.placeholder) inputs.put(target.input, typed)
                    }
                }
            }
            root.toString()
        } catch (_: Exception) {
            workflowJson
        }
    }
}
