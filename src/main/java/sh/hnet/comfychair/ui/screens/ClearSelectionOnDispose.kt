package sh.hnet.comfychair.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import sh.hnet.comfychair.viewmodel.GalleryViewModel

/**
 * Disposable that clears the gallery selection when the effect leaves composition.
 */
internal class ClearSelectionOnDispose(private val galleryViewModel: GalleryViewModel) : DisposableEffectResult {
    /**
     * The selection is cleared each time the effect leaves composition, so it does not outlive the
     * screen.
     */
    override fun dispose() {
        galleryViewModel.clearSelection()
    }
}
