/*
 * Draws a full-width, 56 dp elevated button whose container color and label follow the connection
 * state, while the caller decides whether it is enabled and what a click does.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.screens.ConnectionState

@Composable
fun ServerConnectButton(
    connectionState: ConnectionState,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only IDLE also sets a content color (onPrimary); the other states keep the library's default
    // content color over secondary, error or tertiary containers.
    val buttonColors = when (connectionState) {
        ConnectionState.IDLE -> ButtonDefaults.elevatedButtonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary
        )
        ConnectionState.CONNECTING -> ButtonDefaults.elevatedButtonColors(
            containerColor = MaterialTheme.colorScheme.secondary
        )
        ConnectionState.FAILED -> ButtonDefaults.elevatedButtonColors(
            containerColor = MaterialTheme.colorScheme.error
        )
        ConnectionState.CONNECTED -> ButtonDefaults.elevatedButtonColors(
            containerColor = MaterialTheme.colorScheme.tertiary
        )
    }

    // Each state maps to its own string resource, in the same order as the color branches above.
    val buttonText = when (connectionState) {
        ConnectionState.IDLE -> stringResource(R.string.button_connect)
        ConnectionState.CONNECTING -> stringResource(R.string.button_connecting)
        ConnectionState.FAILED -> stringResource(R.string.button_failed)
        ConnectionState.CONNECTED -> stringResource(R.string.button_connected)
    }

    // Enabled is not derived from connectionState, so a CONNECTING or CONNECTED button stays
    // clickable unless the caller passes false.
    ElevatedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp),
        enabled = enabled,
        colors = buttonColors
    ) {
        Text(
            text = buttonText,
            fontSize = 18.sp
        )
    }
}
