package sh.hnet.comfychair.ui.components

/** Kind of generation a source input is used for. */
enum class SourceTarget { IMAGE_TO_IMAGE, IMAGE_TO_VIDEO, VIDEO_TO_VIDEO }
