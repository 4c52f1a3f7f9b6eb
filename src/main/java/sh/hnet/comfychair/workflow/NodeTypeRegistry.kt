package sh.hnet.comfychair.workflow

import org.json.JSONArray
import org.json.JSONObject

/** Output type used for combo-style list outputs. */
const val LIST_OUTPUT_TYPE = "COMBO"

/** The wire type identifying a dynamic-combo choice input. */
const val DYNAMIC_COMBO_TYPE = "COMFY_DYNAMICCOMBO_V3"

/** ComfyUI input types that are shown as widgets. */
private val WIDGET_TYPES =
    setOf("INT", "FLOAT", "STRING", "BOOLEAN", "ENUM", "COMBO", DYNAMIC_COMBO_TYPE)

/**
 * This input's initial value: the declared default, else the type default (INT 0 /
 * FLOAT 0.0 / BOOLEAN false / ENUM first option / dynamic combo first option key /
 * empty string).
 */
val InputDefinition.effectiveDefault: Any?
    get() =
        default ?: when (type) {
            "INT" -> 0
            "FLOAT" -> 0.0
            "BOOLEAN" -> false
            "ENUM" -> options?.firstOrNull() ?: ""
            "STRING" -> ""
            // A declared default always wins; otherwise the first key of dynamicOptions in the
            // map's iteration order is used. A null or empty map yields an empty string, matching
            // how ENUM falls back when options is null or empty.
            DYNAMIC_COMBO_TYPE -> dynamicOptions?.keys?.firstOrNull() ?: ""
            else -> ""
        }

/**
 * Wire value for one option label: the values array maps the picker label to the
 * submitted value; without one (or without a match) the label is the value.
 */
fun InputDefinition.optionValue(text: String): Any? =
    optionValues?.getOrNull(options?.indexOf(text) ?: -1) ?: text

// Inputs marked forceInput are connection-only and never shown as widgets.
val InputDefinition.isWidget: Boolean
    get() = !forceInput && (type in WIDGET_TYPES || widgetType?.let { it in WIDGET_TYPES } == true)

/**
 * The node types the connected server offers (GET /object_info), by class type. [version] tells
 * registries filled at different times apart; [withLocalTypes] adds a subgraph level's own types,
 * which take precedence over the server's.
 */
class NodeTypeRegistry(
    val definitions: Map<String, NodeTypeDefinition> = emptyMap(),
    val version: Int = 0,
    private val localTypes: Map<String, NodeTypeDefinition> = emptyMap(),
) {
    /** Whether server data has been loaded. */
    val isPopulated: Boolean get() = definitions.isNotEmpty()

    fun getNodeDefinition(classType: String): NodeTypeDefinition? = localTypes[classType] ?: definitions[classType]

    fun getInputDefinition(classType: String, inputName: String): InputDefinition? =
        getNodeDefinition(classType)?.inputs?.find { it.name == inputName }

    fun getInputType(classType: String, inputName: String): String? = getInputDefinition(classType, inputName)?.type

    fun getOutputType(classType: String, index: Int): String? = getNodeDefinition(classType)?.outputs?.getOrNull(index)?.type

    fun getOutputOptions(classType: String, index: Int): List<String>? =
        getNodeDefinition(classType)?.outputs?.getOrNull(index)?.options

    fun withLocalTypes(types: Map<String, NodeTypeDefinition>): NodeTypeRegistry =
        if (types.isEmpty()) this else NodeTypeRegistry(definitions, version, types)

    companion object {
        /** Parses GET /object_info: one entry a class type, with its input, output and description fields. */
        fun fromObjectInfo(objectInfo: JSONObject, version: Int): NodeTypeRegistry {
            val definitions = LinkedHashMap<String, NodeTypeDefinition>()
            for (classType in objectInfo.keys()) {
                val node = objectInfo.optJSONObject(classType) ?: continue
                val input = node.optJSONObject("input")
                val order = node.optJSONObject("input_order")
                val outputs = node.optJSONArray("output") ?: JSONArray()
                val outputNames = node.optJSONArray("output_name")
                definitions[classType] = NodeTypeDefinition(
                    classType = classType,
                    category = node.optString("category"),
                    inputs = parseInputs(input?.optJSONObject("required"), order?.optJSONArray("required"), true) +
                        parseInputs(input?.optJSONObject("optional"), order?.optJSONArray("optional"), false),
                    outputs = (0 until outputs.length()).map { index ->
                        val type = outputs.opt(index)
                        val name = outputNames?.optString(index)?.takeIf { it.isNotEmpty() }
                        if (type is JSONArray) OutputSlot(LIST_OUTPUT_TYPE, name ?: LIST_OUTPUT_TYPE, strings(type))
                        else OutputSlot(type.toString(), name ?: type.toString())
                    },
                    displayName = node.optString("display_name").ifEmpty { null },
                    description = node.optString("description").ifEmpty { null },
                    deprecated = node.optBoolean("deprecated"),
                    experimental = node.optBoolean("experimental"),
                    isCustom = node.optString("python_module").startsWith("custom_nodes"),
                )
            }
            return NodeTypeRegistry(definitions, version)
        }

        private fun strings(array: JSONArray): List<String> = (0 until array.length()).map { array.opt(it).toString() }

        /** The inputs of one section (required or optional), in the server's declared order. */
        private fun parseInputs(section: JSONObject?, order: JSONArray?, required: Boolean): List<InputDefinition> {
            section ?: return emptyList()
            val names = order?.let(::strings) ?: section.keys().asSequence().toList()
            return names.mapNotNull { name -> section.optJSONArray(name)?.let { parseInput(name, it, required) } }
        }

        /**
         * One input: `[TYPE, {options}]`, or `[[choice, ...], {options}]` for a list, which
         * becomes an ENUM (as does a declared COMBO, marked [InputDefinition.comboDeclared]).
         */
        private fun parseInput(name: String, spec: JSONArray, required: Boolean): InputDefinition {
            val head = spec.opt(0)
            val opts = spec.optJSONObject(1) ?: JSONObject()
            val declared = head as? String
            val choices: JSONArray? = when (declared) {
                null -> head as? JSONArray
                "COMBO" -> opts.optJSONArray("options") ?: JSONArray()
                else -> null
            }
            val dynamic = if (declared == DYNAMIC_COMBO_TYPE) opts.optJSONArray("options") else null
            val dynamicOptions = dynamic?.let { list ->
                (0 until list.length()).mapNotNull { list.optJSONObject(it) }.associate { option ->
                    val inputs = option.optJSONObject("inputs")
                    option.optString("key") to (parseInputs(inputs?.optJSONObject("required"), null, true) +
                        parseInputs(inputs?.optJSONObject("optional"), null, false))
                }
            }
            val rawChoices = choices?.let { list -> (0 until list.length()).map { list.opt(it) } }
            val uploadKey = opts.keys().asSequence().firstOrNull { it.endsWith("_upload") && opts.optBoolean(it) }
            fun number(key: String) = opts.opt(key) as? Number
            return InputDefinition(
                name = name,
                type = if (choices != null) "ENUM" else declared ?: "*",
                isRequired = required,
                default = opts.opt("default").takeUnless { it == JSONObject.NULL },
                min = number("min"),
                max = number("max"),
                step = number("step"),
                options = rawChoices?.map { it.toString() } ?: dynamicOptions?.keys?.toList(),
                multiline = opts.optBoolean("multiline"),
                forceInput = opts.optBoolean("forceInput"),
                tooltip = opts.optString("tooltip").ifEmpty { null },
                round = number("round"),
                multiselect = opts.has("multi_select") || opts.optBoolean("multiselect"),
                dynamicOptions = dynamicOptions,
                socketless = opts.optBoolean("socketless"),
                controlAfterGenerate = opts.optBoolean("control_after_generate"),
                upload = uploadKey != null,
                uploadKind = uploadKey?.removeSuffix("_upload"),
                widgetType = opts.optString("widgetType").ifEmpty { null },
                comboDeclared = declared == "COMBO",
                // Non-text choices (e.g. numbers) are submitted as they came, not as their labels.
                optionValues = rawChoices?.takeIf { values -> values.any { it !is String } },
            )
        }
    }
}
