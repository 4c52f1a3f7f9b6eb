/*
 * Represents one workflow's field mapping as a list of per-field states. It turns that list into a
 * JSON array with one object per field, each holding its candidates, and parses it back, so the
 * mapping can travel as a single string. The unmapped required fields are derived again on each
 * read and never stored.
 */
package sh.hnet.comfychair.workflow

import org.json.JSONArray
import org.json.JSONObject

/**
 * The field mapping of one workflow: per app field, its candidates and the chosen one. It travels
 * to the editor activity as JSON ([toJson] / [fromJson]).
 */
data class WorkflowMappingState(
    val fieldMappings: List<FieldMappingState>,
) {
    /**
     * Optional fields never appear here, whether mapped or not.
     */
    val unmappedRequiredFields: List<RequiredField>
        get() = fieldMappings.filter { it.isRequiredField && !it.isMapped }.map { it.field }

    val allRequiredFieldsMapped: Boolean
        get() = unmappedRequiredFields.isEmpty()

    /**
     * Each field is written under key, name, required, selected and candidates; each candidate
     * under nodeId, nodeName, classType, inputKey and value.
     */
    fun toJson(): String {
        val array = JSONArray()
        for (state in fieldMappings) {
            val candidates = JSONArray()
            for (candidate in state.candidates) {
                // A null current value is written as JSONObject.NULL so the value key is kept;
                // fromJson turns it back into null.
                candidates.put(
                    JSONObject()
                        .put("nodeId", candidate.nodeId)
                        .put("nodeName", candidate.nodeName)
                        .put("classType", candidate.classType)
                        .put("inputKey", candidate.inputKey)
                        .put("value", candidate.currentValue ?: JSONObject.NULL)
                )
            }
            array.put(
                JSONObject()
                    .put("key", state.field.fieldKey)
                    .put("name", state.field.displayName)
                    .put("required", state.field.isRequired)
                    .put("selected", state.selectedCandidateIndex)
                    .put("candidates", candidates)
            )
        }
        return array.toString()
    }

    companion object {
        /**
         * getString makes a field without key, or a candidate without nodeId or inputKey, throw a
         * JSONException. Other missing keys fall back to empty text or false, and selected falls
         * back to −1.
         */
        fun fromJson(json: String): WorkflowMappingState {
            val array = JSONArray(json)
            return WorkflowMappingState(objects(array).map { state ->
                FieldMappingState(
                    RequiredField(state.getString("key"), state.optString("name"), state.optBoolean("required")),
                    objects(state.optJSONArray("candidates")).map {
                        // A value that is absent or the NULL marker becomes null.
                        FieldCandidate(
                            it.getString("nodeId"), it.optString("nodeName"), it.optString("classType"),
                            it.getString("inputKey"), it.opt("value")?.takeIf { value -> value != JSONObject.NULL },
                        )
                    },
                    state.optInt("selected", -1),
                )
            })
        }
    }
}
