package sh.hnet.comfychair.viewmodel

import android.content.Intent

/**
 * Events of the media viewer.
 */
sealed class MediaViewerEvent {
    data object Close : MediaViewerEvent()
    data object ItemDeleted : MediaViewerEvent()
    /**
     * Carries a resource id rather than the message text.
     */
    data class ShowToast(val messageResId: Int) : MediaViewerEvent()
    data class DeletionPending(val id: Long, val count: Int) : MediaViewerEvent()
    /** A message for the viewer's snackbar, by resource id. */
    data class ShowMessage(val messageResId: Int) : MediaViewerEvent()
    /** A share chooser for the screen to start. */
    data class ShareIntent(val intent: Intent) : MediaViewerEvent()
}
