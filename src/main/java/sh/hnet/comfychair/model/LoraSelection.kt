/*
 * Stores LoRA chains as a JSON array of name and strength objects, with a reader that tolerates
 * missing and malformed entries.
 */
package sh.hnet.comfychair.model

import org.json.JSONArray
import org.json.JSONObject

/** One LoRA of a chain: the file [name] and its model [strength]. */
data class LoraSelection(
    val name: String,
    val strength: Float = DEFAULT_STRENGTH,
) {
    companion object {
        const val DEFAULT_STRENGTH = 1.0f

        /** Reads a chain stored by [toJsonString]; entries without a name are dropped, bad JSON gives none. */
        fun fromJsonString(json: String): List<LoraSelection> = runCatching {
            val array = JSONArray(json)
            (0 until array.length()).mapNotNull { i ->
                array.optJSONObject(i)?.let { entry ->
                    entry.optString("name").takeIf { it.isNotEmpty() }?.let {
                        // A missing or non-numeric strength falls back to 1.0; 0.8f, written as
                        // the double 0.800000011920929, reads back as 0.8f.
                        LoraSelection(it, entry.optDouble("strength", DEFAULT_STRENGTH.toDouble()).toFloat())
                    }
                }
            }
        }.getOrDefault(emptyList())

        fun toJsonString(chain: List<LoraSelection>): String =
            JSONArray().apply {
                chain.forEach { put(JSONObject().put("name", it.name).put("strength", it.strength.toDouble())) }
            }.toString()
    }
}
