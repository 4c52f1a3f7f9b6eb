package sh.hnet.comfychair.ui.components

/**
 * Single metadata row; [isPositivePrompt] marks the positive prompt entry.
 */
internal data class MetadataItem(
    val label: String,
    val value: String,
    val isPositivePrompt: Boolean = false
)
