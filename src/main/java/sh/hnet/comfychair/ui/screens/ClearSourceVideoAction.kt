/*
 * Wraps the view model's clearSourceVideo as a no-argument function object, usable wherever a ()
 * -> Unit callback is expected.
 */
package sh.hnet.comfychair.ui.screens

import sh.hnet.comfychair.viewmodel.VideoToVideoViewModel

/** Clears the source video via [VideoToVideoViewModel.clearSourceVideo]. */
private class ClearSourceVideoAction(
    private val receiver: VideoToVideoViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.clearSourceVideo()
    }
}
