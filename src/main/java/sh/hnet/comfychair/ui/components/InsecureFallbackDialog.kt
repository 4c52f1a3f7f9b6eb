/*
 * Wraps the shared confirm dialog to ask before falling back to unencrypted HTTP. The confirm
 * action is styled as destructive and the dialog shows a no-encryption icon.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NoEncryption
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.dialogs.ConfirmDialog

/** Asks whether to connect over plain HTTP after HTTPS failed; [onAccept] does so. */
@Composable
fun InsecureFallbackDialog(
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissing only calls onDismiss; a connection is made only when the confirm button is
    // pressed.
    ConfirmDialog(
        title = stringResource(R.string.title_insecure_fallback),
        message = stringResource(R.string.msg_insecure_fallback),
        confirmText = stringResource(R.string.button_connect_over_http),
        onConfirm = onAccept,
        onDismiss = onDismiss,
        icon = Icons.Rounded.NoEncryption,
        isDestructive = true,
    )
}
