package sh.hnet.comfychair.viewmodel

/**
 * View mode for the Image to Video screen.
 */
enum class ImageToVideoViewMode {
    /**
     * SOURCE is the default viewMode in ImageToVideoUiState.
     */
    SOURCE,
    PREVIEW
}
