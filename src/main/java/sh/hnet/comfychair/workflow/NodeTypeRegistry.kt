package sh.hnet.comfychair.workflow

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
