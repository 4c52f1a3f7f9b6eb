/*
 * Describes one custom workflow field; its placeholder reads {{field_<id>}}, matching
 * CustomFields.PLACEHOLDER.
 */
package sh.hnet.comfychair.model

data class CustomField(
    val id: String,
    val name: String,
    val type: FieldValueType,
    val default: String,
    val targets: List<FieldTarget>,
) {

    val placeholder: String get() = "{{${CustomFields.PLACEHOLDER_PREFIX}$id}}"
}
