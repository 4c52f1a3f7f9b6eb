package sh.hnet.comfychair.ui.components.config

import sh.hnet.comfychair.viewmodel.ImageToImageMode

/**
 * Image-to-image mode and the callback invoked when it changes.
 */
data class ItiConfig(
    val mode: ImageToImageMode,
    val onModeChange: (ImageToImageMode) -> Unit,
)
