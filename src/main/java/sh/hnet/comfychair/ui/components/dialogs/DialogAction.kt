package sh.hnet.comfychair.ui.components.dialogs

/**
 * An action rendered as a button in a dialog.
 */
public class DialogAction(
    public val label: String,
    public val onClick: () -> Unit,
    public val destructive: Boolean = false,
    public val busy: Boolean = false,
    public val enabled: Boolean = true,
)
