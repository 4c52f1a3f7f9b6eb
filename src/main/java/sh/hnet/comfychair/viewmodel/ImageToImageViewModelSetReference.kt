/*
 * Loads a bitmap into reference slot 1 or 2, caches it in MediaStateHolder and stores it in UI
 * state; a null result emits an error toast instead.
 */
package sh.hnet.comfychair.viewmodel

import android.content.Context
import android.graphics.Bitmap

import kotlinx.coroutines.flow.update

import sh.hnet.comfychair.R
import sh.hnet.comfychair.cache.MediaStateHolder

internal suspend fun ImageToImageViewModel.setReference(
    slot: Int,
    context: Context,
    serverName: String?,
    load: suspend () -> Bitmap?
) {
    val bitmap = load()
    if (bitmap != null) {
        // Any slot other than 1 goes to the second reference, e.g. slot 0 or 3.
        val key = if (slot == 1) MediaStateHolder.MediaKey.IteReferenceImage1 else MediaStateHolder.MediaKey.IteReferenceImage2
        MediaStateHolder.putBitmap(key, bitmap, context)
        // With no server name, the slot's server source is set to null.
        val serverSource = serverName?.let { ServerSource(it, bitmap) }
        _uiState.update {
            if (slot == 1) it.copy(reference1Server = serverSource, referenceImage1 = bitmap)
            else it.copy(reference2Server = serverSource, referenceImage2 = bitmap)
        }
    } else {
        _events.emit(GenerationScreenEvent.ShowToast(R.string.error_save_image))
    }
}
