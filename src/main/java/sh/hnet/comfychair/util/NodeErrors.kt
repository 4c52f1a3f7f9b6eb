/*
 * Turns a ComfyUI node_errors JSON object into an ordered list of one-line messages, one per
 * error, each built as the node label, then the input name in parentheses, then the message. Node
 * entries that are not objects are skipped, and a node without errors yields only its label.
 */
package sh.hnet.comfychair.util

import org.json.JSONArray
import org.json.JSONObject

/**
 * Utilities for parsing ComfyUI validation errors into readable summaries.
 */
object NodeErrors {
    /**
     * Converts ComfyUI node_errors payload into a list of concise descriptions.
     *
     * @param nodeErrors JSONObject returned by ComfyUI describing validation problems.
     * @param withDetails Whether to append the detail text next to the primary message.
     */
    fun describe(nodeErrors: JSONObject?, withDetails: Boolean = false): List<String> {
        // A null payload gives an empty list.
        if (nodeErrors == null) return emptyList()
        // The linked set keeps first-seen order and drops repeated lines, so two identical errors
        // on one node appear once.
        val descriptions = linkedSetOf<String>()

        val nodeIds = nodeErrors.keys()
        while (nodeIds.hasNext()) {
            val nodeId = nodeIds.next()
            val node = nodeErrors.optJSONObject(nodeId) ?: continue
            // A missing class_type reads as an empty string, so node "5" becomes "Node 5".
            val classType = node.optString("class_type")
                .ifEmpty { "Node ${nodeId}" }

            val errorsArray: JSONArray? = node.optJSONArray("errors")
            if (errorsArray == null || errorsArray.length() == 0) {
                descriptions += classType
                continue
            }

            for (i in 0 until errorsArray.length()) {
                // Array entries that are not objects are skipped without output.
                val errorObj = errorsArray.optJSONObject(i) ?: continue
                val extraInfo = errorObj.optJSONObject("extra_info")
                val inputName = extraInfo?.optString("input_name").orEmpty()
                val details = errorObj.optString("details")
                // When message is empty the details text stands in for it; the check on details !=
                // message below then stops the same text being appended twice.
                val message = errorObj.optString("message")
                    .ifEmpty { details }

                val descriptionText = buildString {
                    append(classType)
                    if (inputName.isNotEmpty()) {
                        append(" (")
                        append(inputName)
                        append(")")
                    }
                    if (message.isNotEmpty()) {
                        append(": ")
                        append(message)
                    }
                    // With message "Value not in list" and details "x", the line reads "KSampler
                    // (seed): Value not in list – x".
                    if (withDetails && details.isNotEmpty() && details != message) {
                        append(" – ")
                        append(details)
                    }
                }

                descriptions += descriptionText
            }
        }

        return descriptions.toList()
    }
}
