package sh.hnet.comfychair.ui.components.dialogs

/**
 * One selectable choice in a dialog, carrying [value] together with its [label]
 * and optional [supporting] text.
 */
public class DialogChoice<out T>(
    public val value: T,
    public val label: String,
    public val supporting: String? = null,
)
