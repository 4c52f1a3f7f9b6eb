package sh.hnet.comfychair.ui.screens

import android.content.Context
import androidx.compose.runtime.State
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.SharedVideoPlayer
import sh.hnet.comfychair.ui.components.SourceMedia
import sh.hnet.comfychair.ui.components.SourceTarget
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.viewmodel.MediaViewerUiState
import sh.hnet.comfychair.viewmodel.MediaViewerViewModel

/** Snapshots the active page as a source and closes the viewer; reports an error if it can't be used. */
internal suspend fun useCurrentAsSource(
    currentFrame: Boolean,
    viewModel: MediaViewerViewModel,
    onUseAsSource: (SourceTarget, SourceMedia) -> Unit,
    target: SourceTarget,
    onClose: () -> Unit,
    context: Context,
    uiState: State<MediaViewerUiState>
) {
    // Without currentFrame the whole current item is used; otherwise a still frame is taken from
    // the video.
    val media = if (!currentFrame) {
        viewModel.currentSourceMedia()
    } else {
        // Take the frame at the shared player's current position.
        val posMs = SharedVideoPlayer.positionMs()
        val state = SharedVideoPlayer.state.value
        // The frame rate is passed so the playback position can be mapped to a frame.
        val frame = viewModel.currentFrame(posMs, state.frameRate)
        if (frame == null) {
            AppErrors.report(context, R.string.error_frame_unreadable)
            // Return here so the viewer stays open and only this error is reported.
            return
        }
        SourceMedia.Image(frame)
    }
    if (media != null) {
        // The viewer closes only after a usable source is handed over; a null media leaves it
        // open.
        onUseAsSource(target, media)
        onClose()
    } else {
        // Distinguish an unreadable video from an image that failed to load.
        val messageResId = if (uiState.value.currentItem?.isVideo() == true)
            R.string.error_source_video_unreadable else R.string.error_failed_load_image
        AppErrors.report(context, messageResId)
    }
}
