/*
 * Toast messages for a generation screen, given either as a string resource id or as ready text.
 */
package sh.hnet.comfychair.viewmodel

import androidx.annotation.StringRes

/** One-shot messages a generation screen shows. */
sealed class GenerationScreenEvent {
    data class ShowToast(@param:StringRes val messageResId: Int) : GenerationScreenEvent()
    data class ShowToastMessage(val message: String) : GenerationScreenEvent()
}
