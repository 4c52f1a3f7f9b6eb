/*
 * Restores the positive prompt to a seasonal default by removing this server's saved prompt on the
 * IO dispatcher, then updating the parameters and emitting a toast.
 */
package sh.hnet.comfychair.viewmodel

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import sh.hnet.comfychair.R
import sh.hnet.comfychair.util.SeasonalPrompts

internal suspend fun ImageToImageViewModel.resetPromptToDefault(
    editing: Boolean,
    ctx: Context,
    serverId: String
) {
    withContext(Dispatchers.IO) {
        // The key is the server id plus a mode suffix, e.g. "a1_editingPositivePrompt" when
        // editing.
        ctx.getSharedPreferences("ImageToImageFragmentPrefs", Context.MODE_PRIVATE)
            .edit().remove("${serverId}_${if (editing) "editingPositivePrompt" else "positivePrompt"}").apply()
    }
    val prompt = if (editing) SeasonalPrompts.getImageEditPrompt() else SeasonalPrompts.getImageToImagePrompt()
    updateParams(false) { it.copy(positivePrompt = prompt) }
    _events.emit(GenerationScreenEvent.ShowToast(R.string.msg_prompt_preset_reset_success))
}
