/*
 * Wraps the view model's onCurrentResultChange as an (Int) -> Unit object; each call passes the
 * index through unchanged.
 */
package sh.hnet.comfychair.ui.screens

import sh.hnet.comfychair.viewmodel.VideoToVideoViewModel

/** Forwards the current result index to [VideoToVideoViewModel.onCurrentResultChange]. */
private class CurrentResultChangeHandler(
    private val receiver: VideoToVideoViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        receiver.onCurrentResultChange(index)
    }
}
