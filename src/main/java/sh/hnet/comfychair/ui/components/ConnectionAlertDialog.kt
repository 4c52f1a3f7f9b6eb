/*
 * Shows an alert for a lost or rejected server connection, picking the title, message, icon and
 * buttons from the ConnectionFailure kind. Three flags derived from the failure drive every
 * choice. The certificate case is folded into the authentication one, so both offer only a return
 * to login. The chosen texts and action list go to ActionDialog, which renders them and invokes
 * the given callbacks.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.GppMaybe
import androidx.compose.material.icons.rounded.HourglassEmpty
import androidx.compose.material.icons.rounded.LockClock
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import sh.hnet.comfychair.R
import sh.hnet.comfychair.connection.ConnectionFailure
import sh.hnet.comfychair.ui.components.dialogs.ActionDialog
import sh.hnet.comfychair.ui.components.dialogs.DialogAction

@Composable
fun ConnectionAlertDialog(
    failureType: ConnectionFailure,
    hasOfflineCache: Boolean,
    isReconnecting: Boolean = false,
    onReconnect: () -> Unit,
    onGoOffline: () -> Unit,
    onReturnToLogin: () -> Unit,
    onDismiss: () -> Unit
) {
    val isCertificate = failureType == ConnectionFailure.CERTIFICATE
    // A certificate failure also counts as authentication, so it gets the login-only button set
    // below.
    val isAuthentication = failureType == ConnectionFailure.AUTHENTICATION || isCertificate
    val isStalled = failureType == ConnectionFailure.STALLED

    val title = stringResource(
        when {
            isCertificate -> R.string.title_certificate_changed
            isAuthentication -> R.string.title_session_expired
            isStalled -> R.string.title_transfer_stalled
            else -> R.string.title_connection_lost
        }
    )
    val message = stringResource(
        when {
            isCertificate -> R.string.msg_certificate_rejected_session
            isAuthentication -> R.string.msg_session_expired
            isStalled -> R.string.msg_transfer_stalled
            else -> R.string.msg_connection_lost
        }
    )

    val dialogIcon = when {
        isCertificate -> Icons.Rounded.GppMaybe
        isAuthentication -> Icons.Rounded.LockClock
        isStalled -> Icons.Rounded.HourglassEmpty
        else -> Icons.Rounded.CloudOff
    }

    val actions = when {
        // A stalled transfer offers only dismissal, wired to the same onDismiss callback the
        // dialog gets when closed.
        isStalled -> listOf(
            DialogAction(
                label = stringResource(R.string.button_dismiss),
                onClick = onDismiss
            )
        )
        isAuthentication -> listOf(
            DialogAction(
                label = stringResource(R.string.action_return_to_login),
                onClick = onReturnToLogin
            )
        )
        else -> buildList {
            // Any other failure, for example a plain lost connection, offers login first, then
            // optional offline mode, then reconnect, in that button order.
            add(
                DialogAction(
                    label = stringResource(R.string.action_return_to_login),
                    onClick = onReturnToLogin
                )
            )
            // Going offline is offered only when hasOfflineCache is true.
            if (hasOfflineCache) {
                add(
                    DialogAction(
                        label = stringResource(R.string.action_go_offline),
                        onClick = onGoOffline
                    )
                )
            }
            // The reconnect button stays in the list during an attempt and is marked busy through
            // isReconnecting.
            add(
                DialogAction(
                    label = stringResource(R.string.action_reconnect),
                    onClick = onReconnect,
                    busy = isReconnecting
                )
            )
        }
    }

    // ActionDialog receives isError true only for certificate failures.
    ActionDialog(
        icon = dialogIcon,
        title = title,
        message = message,
        actions = actions,
        onDismiss = onDismiss,
        isError = isCertificate
    )
}
