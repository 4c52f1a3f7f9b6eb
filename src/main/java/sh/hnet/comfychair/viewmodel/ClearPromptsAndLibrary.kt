/*
 * Removes one server's saved positive prompts from the five screen preference files, then its
 * negative prompts from the workflow value store, then calls clearAll on the prompt preset
 * storage.
 */
package sh.hnet.comfychair.viewmodel

import android.content.Context
import sh.hnet.comfychair.storage.PromptPresetStorage
import sh.hnet.comfychair.storage.WorkflowValuesStorage

internal suspend fun clearPromptsAndLibrary(serverId: String, context: Context) {
    val prefix = "${serverId}_"
    listOf(
        "TextToImageFragmentPrefs",
        "ImageToImageFragmentPrefs",
        "TextToVideoFragmentPrefs",
        "ImageToVideoFragmentPrefs",
        "VideoToVideoFragmentPrefs",
    ).forEach { prefsName ->
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // A key is removed only if it starts with the server id plus underscore and ends in
        // positivePrompt in any case: with serverId s1, s1_mainPositivePrompt goes, while
        // s2_mainPositivePrompt stays.
        prefs.all
            .keys
            .filter { it.startsWith(prefix) && it.endsWith("positivePrompt", ignoreCase = true) }
            .forEach { prefs.edit().remove(it).apply() }
    }
    WorkflowValuesStorage(context).clearNegativePromptsForServer(serverId)
    PromptPresetStorage(context).clearAll()
}
