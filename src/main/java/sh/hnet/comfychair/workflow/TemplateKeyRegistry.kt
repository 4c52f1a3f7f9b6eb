/*
 * Tells whether a value is exactly one placeholder after trimming, and counts such values as
 * filled by the app.
 */
package sh.hnet.comfychair.workflow

/**
 * The `{{key}}` placeholders through which the app fills a workflow's inputs: built-in fields
 * (`{{seed}}`) and custom fields (`{{field_<32 hex>}}`).
 */
object TemplateKeyRegistry {
    /**
     * \w+ matches letters, digits and underscores, so seed and field_ keys both match; keyOf uses
     * matchEntire, so a placeholder inside other text gives null.
     */
    private val PLACEHOLDER = Regex("""\{\{(\w+)\}\}""")

    /** The key of [value] when the whole value is one placeholder, else null. */
    fun keyOf(value: Any?): String? =
        (value as? String)?.let { PLACEHOLDER.matchEntire(it.trim())?.groupValues?.get(1) }

    /** Whether the app fills [value] itself at generation time. */
    fun isAppManagedValue(value: Any?): Boolean = keyOf(value) != null
}
