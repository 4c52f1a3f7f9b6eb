/*
 * Keeps the values chosen for each workflow in one private preferences file, one JSON string per
 * server and workflow pair. Loading parses the stored string and treats a missing or unreadable
 * entry as absent, and saving overwrites the whole entry. A per-server sweep finds entries by
 * their server prefix and removes only the negative prompt from each one.
 */
package sh.hnet.comfychair.storage

import android.content.Context
import androidx.core.content.edit
import org.json.JSONObject
import sh.hnet.comfychair.model.WorkflowValues

/** The values chosen per server and workflow, one JSON entry each in private preferences. */
class WorkflowValuesStorage(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The server id is the key's prefix, and clearNegativePromptsForServer matches on that prefix.
     */
    private fun key(serverId: String, workflowId: String) = "${serverId}_$workflowId"

    /**
     * Returns null when there is no entry, and also when the stored text isn't valid JSON or
     * fromJson throws.
     */
    fun loadValues(serverId: String, workflowId: String): WorkflowValues? =
        prefs.getString(key(serverId, workflowId), null)?.let { json ->
            runCatching { WorkflowValues.fromJson(JSONObject(json)) }.getOrNull()
        }

    fun saveValues(serverId: String, workflowId: String, values: WorkflowValues) {
        prefs.edit { putString(key(serverId, workflowId), values.toJson().toString()) }
    }

    /** Forgets the negative prompt of every workflow on [serverId], keeping the other values. */
    fun clearNegativePromptsForServer(serverId: String) {
        prefs.edit {
            // Iterates the committed entries, so a put made in this same edit is not seen by the
            // loop. Entries that fail to parse, or that have no negative prompt, are left as they
            // are.
            prefs.all.forEach { (key, value) ->
                if (key.startsWith("${serverId}_") && value is String) {
                    runCatching { JSONObject(value) }.getOrNull()?.let { json ->
                        if (json.remove("negativePrompt") != null) putString(key, json.toString())
                    }
                }
            }
        }
    }

    fun clearAll() {
        prefs.edit { clear() }
    }

    companion object {
        const val PREFS_NAME = "WorkflowValues"
    }
}
