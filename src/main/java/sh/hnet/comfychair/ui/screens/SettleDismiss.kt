package sh.hnet.comfychair.ui.screens

import android.content.Context
import sh.hnet.comfychair.ui.components.ViewerDismissState

// Settle the dismiss snap-back and, if the video was playing, resume it.
internal suspend fun settleDismiss(dismiss: ViewerDismissState, wasPlaying: Boolean, context: Context) {
    dismiss.settle()
    // Resume only after settle returns, once the snap-back has finished.
    if (wasPlaying) resumeVideo(context)
}
