package sh.hnet.comfychair.ui.components

/**
 * How an image fills its square. [CENTER_CROP] fills the cell edge-to-edge and crops;
 * [FIT_CENTER] fits the whole image inside (letterboxed), so nothing is cut off.
 */
enum class ImageScaleMode { CENTER_CROP, FIT_CENTER }
