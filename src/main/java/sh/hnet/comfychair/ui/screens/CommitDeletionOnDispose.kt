package sh.hnet.comfychair.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import sh.hnet.comfychair.viewmodel.GalleryViewModel

/**
 * Disposable that commits any pending gallery deletion when the effect leaves composition.
 */
internal class CommitDeletionOnDispose(private val galleryViewModel: GalleryViewModel) : DisposableEffectResult {
    /**
     * A pending deletion is committed, not dropped, when the effect leaves composition.
     */
    override fun dispose() {
        galleryViewModel.commitPendingDeletion()
    }
}
