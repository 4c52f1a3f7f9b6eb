package sh.hnet.comfychair.viewmodel

/**
 * ImageToImageMode - inpainting vs editing mode selection.
 */
enum class ImageToImageMode {
    /**
     * Declaration order sets the ordinals, so reordering changes ordinal and compareTo results.
     */
    INPAINTING,
    EDITING
}
