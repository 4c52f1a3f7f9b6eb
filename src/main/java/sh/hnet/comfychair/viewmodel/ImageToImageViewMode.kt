package sh.hnet.comfychair.viewmodel

/**
 * Image-to-image view mode (source vs preview).
 */
enum class ImageToImageViewMode {
    /**
     * An exhaustive when over this enum must handle both values.
     */
    SOURCE,    // Displaying the source image
    PREVIEW    // Displaying the preview/result image
}
