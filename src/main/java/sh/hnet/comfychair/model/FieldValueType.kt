/*
 * Maps a definition type name to a value kind; a non-null options list always yields LIST.
 */
package sh.hnet.comfychair.model

enum class FieldValueType {
    INT,
    FLOAT,
    BOOLEAN,
    STRING,
    LIST;

    companion object {
        fun of(definitionType: String?, options: List<String>?): FieldValueType? {
            if (options != null) return LIST
            // Matching ignores case, so "float" gives FLOAT; a null or unknown type name gives
            // null.
            return when (definitionType?.uppercase()) {
                "INT" -> INT
                "FLOAT" -> FLOAT
                "BOOLEAN" -> BOOLEAN
                "STRING" -> STRING
                "COMBO", "ENUM" -> LIST
                else -> null
            }
        }
    }
}
