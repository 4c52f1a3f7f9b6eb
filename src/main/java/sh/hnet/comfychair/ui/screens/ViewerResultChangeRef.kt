package sh.hnet.comfychair.ui.screens

import sh.hnet.comfychair.viewmodel.ImageToVideoViewModel

// Forwards the result index chosen in the viewer to the view model.
private class ViewerResultChangeRef(private val viewModel: ImageToVideoViewModel) : (Int) -> Unit {
    /**
     * Calls the same view model method as CurrentResultChangeRef, index unchecked.
     */
    override fun invoke(value: Int) = viewModel.onCurrentResultChange(value)
}
