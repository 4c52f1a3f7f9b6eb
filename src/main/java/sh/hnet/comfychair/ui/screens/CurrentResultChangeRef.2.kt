package sh.hnet.comfychair.ui.screens

import sh.hnet.comfychair.viewmodel.ImageToVideoViewModel

// Forwards the selected result index to the view model.
private class CurrentResultChangeRef(private val viewModel: ImageToVideoViewModel) : (Int) -> Unit {
    /**
     * The index is passed on unchecked; onCurrentResultChange handles its range.
     */
    override fun invoke(value: Int) = viewModel.onCurrentResultChange(value)
}
