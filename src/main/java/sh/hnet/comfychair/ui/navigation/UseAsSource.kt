/*
 * Runs the loader once and rejects oversized video before any view model sees it, then branches on
 * the target. Only the video-to-video path keeps raw bytes. The image paths reduce every source to
 * one bitmap, taking a video's last frame on the IO dispatcher. Error paths return before any
 * navigation call.
 */
package sh.hnet.comfychair.ui.navigation

import android.content.Context
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sh.hnet.comfychair.R
import sh.hnet.comfychair.navigation.MainRoute
import sh.hnet.comfychair.ui.components.SourceMedia
import sh.hnet.comfychair.ui.components.SourceTarget
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.util.VideoFrames
import sh.hnet.comfychair.viewmodel.ImageToImageViewModel
import sh.hnet.comfychair.viewmodel.ImageToVideoViewModel
import sh.hnet.comfychair.viewmodel.VideoToVideoViewModel

/**
 * Loads the source and hands it to the target screen: VIDEO_TO_VIDEO takes the
 * video bytes; IMAGE_TO_IMAGE and IMAGE_TO_VIDEO take the image, or a video's
 * last frame. On success it navigates to that screen; an unreadable or
 * oversized source is reported and nothing is handed over.
 */
internal suspend fun runUseAsSource(
  load: suspend () -> SourceMedia?,
  context: Context,
  target: SourceTarget,
  videoToVideoViewModel: VideoToVideoViewModel,
  imageToImageViewModel: ImageToImageViewModel,
  imageToVideoViewModel: ImageToVideoViewModel,
  navController: NavHostController,
) {
  // When the loader yields null, the message depends on the target, and let { return } exits the
  // whole function after reporting, whatever report returns.
  val media =
    load()
      ?: AppErrors.report(
        context,
        if (target == SourceTarget.VIDEO_TO_VIDEO) {
          R.string.error_source_video_unreadable
        } else {
          R.string.error_failed_load_image
        },
      ).let { return }
  // Video-to-video sources are limited to 100 MiB.
  if (media is SourceMedia.TooLargeVideo ||
    (target == SourceTarget.VIDEO_TO_VIDEO &&
      media is SourceMedia.Video &&
      media.bytes.size > VideoToVideoViewModel.MAX_SOURCE_BYTES)
  ) {
    AppErrors.report(context, R.string.error_source_video_too_large)
    return
  }
  when (target) {
    SourceTarget.VIDEO_TO_VIDEO -> {
      // An image sent to the video-to-video target ends here, with no report and no navigation.
      val video = media as? SourceMedia.Video ?: return
      // Navigation happens only when the view model accepts the bytes; a false result is reported
      // as unreadable.
      if (videoToVideoViewModel.useAsSource(context, video.bytes)) {
        navController.navigateToScreen(MainRoute.VideoToVideo)
      } else {
        AppErrors.report(context, R.string.error_source_video_unreadable)
      }
    }

    SourceTarget.IMAGE_TO_IMAGE, SourceTarget.IMAGE_TO_VIDEO -> {
      val frame =
        when (media) {
          is SourceMedia.Image -> {
            media.bitmap
          }

          is SourceMedia.Video -> {
            // Frame extraction moves off the caller's dispatcher; a null frame falls through to
            // the error report below.
            withContext(Dispatchers.IO) { VideoFrames.lastFrame(media.bytes) }
          }

          is SourceMedia.TooLargeVideo -> {
            // This branch cannot be reached after the size check, but the when expression must
            // cover every SourceMedia case.
            null
          }
        }
          ?: AppErrors.report(context, R.string.error_last_frame_unreadable).let { return }
      // Both image targets use the same frame; only the receiving view model and the destination
      // route differ.
      if (target == SourceTarget.IMAGE_TO_IMAGE) {
        imageToImageViewModel.useAsSource(context, frame)
        navController.navigateToScreen(MainRoute.ImageToImage)
      } else {
        imageToVideoViewModel.useAsSource(context, frame)
        navController.navigateToScreen(MainRoute.ImageToVideo)
      }
    }
  }
}
