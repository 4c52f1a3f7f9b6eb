package sh.hnet.comfychair.ui.screens

import sh.hnet.comfychair.viewmodel.ImageToVideoViewModel

// Clears the selected source image in the view model.
private class ClearSourceImageRef(private val viewModel: ImageToVideoViewModel) : () -> Unit {
    /**
     * Each call clears the selection held by this view model.
     */
    override fun invoke() = viewModel.clearSourceImage()
}
