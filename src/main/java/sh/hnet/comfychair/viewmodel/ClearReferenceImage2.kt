package sh.hnet.comfychair.viewmodel

import android.content.Context
import sh.hnet.comfychair.cache.MediaStateHolder

/**
 * Release reference image 2 from memory and its cache file.
 */
internal suspend fun ImageToImageViewModel.clearReferenceImage2(context: Context) {
    MediaStateHolder.evictAndDeleteFromDisk(context, MediaStateHolder.MediaKey.IteReferenceImage2)
    // Runs only after the cache removal returns; other state fields are kept by copy.
    _uiState.value = _uiState.value.copy(
        referenceImage2 = null,
    )
}
