package sh.hnet.comfychair.viewmodel

import android.content.Context

/** Removes the saved positive prompt for the given server. */
internal class PromptResetter(private val context: Context, private val serverId: String) {
    fun reset() {
        val prefs = context.getSharedPreferences("TextToImageFragmentPrefs", Context.MODE_PRIVATE)
        // The key is prefixed with serverId, so other servers' prompts stay; apply() writes
        // asynchronously.
        prefs.edit().remove("${serverId}_positivePrompt").apply()
    }
}
