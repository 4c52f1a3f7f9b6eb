/*
 * Image-to-image toast events, carrying either a string resource id or literal text.
 */
package sh.hnet.comfychair.viewmodel

sealed class ImageToImageEvent {
    data class ShowToast(val messageResId: Int) : ImageToImageEvent()
    data class ShowToastMessage(val message: String) : ImageToImageEvent()
}
