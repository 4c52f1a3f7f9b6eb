package sh.hnet.comfychair.workflow

/**
 * Equality covers every field, nested dynamicOptions included. min, max and step are typed Number,
 * so they may hold Int or Double, and 1 and 1.0 compare unequal.
 */
data class InputDefinition(
    val name: String,
    val type: String,
    val isRequired: Boolean,
    val default: Any? = null,
    val min: Number? = null,
    val max: Number? = null,
    val step: Number? = null,
    val options: List<String>? = null,
    val multiline: Boolean = false,
    val forceInput: Boolean = false,
    val tooltip: String? = null,
    val round: Number? = null,
    val multiselect: Boolean = false,
    // Per-option input definitions, keyed by the selected option
    val dynamicOptions: Map<String, List<InputDefinition>>? = null,
    val socketless: Boolean = false,
    val controlAfterGenerate: Boolean = false,
    // Whether the input takes an uploaded asset, and of which kind
    val upload: Boolean = false,
    val uploadKind: String? = null,
    val widgetType: String? = null,
    val comboDeclared: Boolean = false,
    val optionValues: List<Any>? = null
)
