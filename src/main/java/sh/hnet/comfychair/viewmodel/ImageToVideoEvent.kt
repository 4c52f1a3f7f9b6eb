/*
 * Image-to-video toast events, holding a string resource id or ready-made message text.
 */
package sh.hnet.comfychair.viewmodel

sealed class ImageToVideoEvent {
    data class ShowToast(val messageResId: Int) : ImageToVideoEvent()
    data class ShowToastMessage(val message: String) : ImageToVideoEvent()
}
