package sh.hnet.comfychair.viewmodel

import android.content.Context
import sh.hnet.comfychair.cache.MediaStateHolder

/**
 * Release the source image from memory and from the disk cache.
 */
internal suspend fun ImageToImageViewModel.clearSourceImage(context: Context) {
    // Only the cached media is dropped; _uiState is left unchanged here.
    MediaStateHolder.evictAndDeleteFromDisk(context, MediaStateHolder.MediaKey.ItiSource)
}
