package sh.hnet.comfychair.ui.screens

import sh.hnet.comfychair.viewmodel.VideoToVideoViewModel

/** Result-change callback for the opened viewer, forwarding the index to
 * [VideoToVideoViewModel.onCurrentResultChange]. */
private class OpenViewerResultChangeHandler(
    private val receiver: VideoToVideoViewModel,
) : (Int) -> Unit {
    /**
     * The index goes to the view model unchanged, the same as in CurrentResultChangeHandler.
     */
    override fun invoke(index: Int) {
        receiver.onCurrentResultChange(index)
    }
}
