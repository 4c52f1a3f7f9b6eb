package sh.hnet.comfychair.ui.components

import androidx.compose.ui.graphics.Color
import sh.hnet.comfychair.workflow.GraphColors

/** Canvas palette resolved for the active theme — slot colors plus the generic roles. */
internal data class CanvasColors(
    val isDark: Boolean,
    val palette: GraphColors.Palette,
    val canvas: Color,
    val nodeBody: Color,
    val onSurface: Color,
    val onSurfaceVariant: Color,
    val neutralTint: Color,
    val pill: Color,
    val linkedPill: Color,
    val onLinkedPill: Color,
    val primary: Color,
    val outline: Color,
    val outlineVariant: Color,
    val errorContainer: Color,
    val onErrorContainer: Color,
    val groupArea: Color,
    val groupChip: Color,
    val note: Color,
    val onNote: Color,
    val shadow: Color,
    val instanceFrame: Color,
    val onInstanceFrame: Color,
    val openButton: Color,
    val onOpenButton: Color,
    val stripGlass: Color,
) {
    /** The color for a slot type, with a neutral fallback when the palette has none. */
    fun slot(type: String?): Color = palette.slot(type) ?: onSurfaceVariant
}
