package sh.hnet.comfychair.viewmodel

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
}
