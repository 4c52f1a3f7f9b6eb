package sh.hnet.comfychair.ui.components.generation

/**
 * Bundle of mask state + actions.
 */
class MaskTools(
    val hasMask: Boolean,
    val maskVisible: Boolean,
    val onToggleMaskVisible: () -> Unit,
    val onClearMask: () -> Unit,
    val onEditMask: () -> Unit,
)
