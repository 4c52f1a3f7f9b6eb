/*
 * Opens the media viewer through the view model, always passing the context captured at
 * construction. A gallery call forwards the given items and start index. An image or video call
 * instead wraps one placeholder item in a single-item list, opened at index 0 in single mode.
 */
package sh.hnet.comfychair.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import sh.hnet.comfychair.viewmodel.MediaViewerItem
import sh.hnet.comfychair.viewmodel.MediaViewerViewModel
import sh.hnet.comfychair.viewmodel.ViewerMode

/**
 * Tile-facing facade over [viewModel] that opens the media viewer for a
 * gallery, a single image or a single video.
 */
public class MediaViewerOpener internal constructor(
  private val context: Context,
  private val viewModel: MediaViewerViewModel,
) {

  /**
   * Only this path forwards onClosed; its default ignores the nullable string.
   */
  public fun openGallery(items: List<MediaViewerItem>, index: Int, onClosed: (String?) -> Unit = {}) {
    viewModel.open(context, ViewerMode.GALLERY, items, index, onClosed = onClosed)
  }

  public fun openImage(
    bitmap: Bitmap,
    filename: String? = null,
    subfolder: String? = null,
    type: String? = null,
    originKey: String? = null,
  ) {
    // Null filename and subfolder become empty strings and type falls back to "output"; the bitmap
    // goes separately as poster.
    viewModel.open(
      context,
      ViewerMode.SINGLE,
      listOf(
        MediaViewerItem("", filename ?: "", subfolder ?: "", type ?: "output", isVideo = false, duration = 0),
      ),
      initialIndex = 0,
      poster = bitmap,
      originKey = originKey,
    )
  }

  public fun openVideo(uri: Uri, originKey: String? = null) {
    // The item carries no filename and is flagged as video; the video itself travels only as uri.
    viewModel.open(
      context,
      ViewerMode.SINGLE,
      listOf(
        MediaViewerItem("", "", "", "output", isVideo = true, duration = 0),
      ),
      initialIndex = 0,
      uri = uri,
      originKey = originKey,
    )
  }
}
