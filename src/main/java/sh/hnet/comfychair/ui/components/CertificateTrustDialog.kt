/*
 * Shows a modal warning before a server certificate is accepted. The wording depends on whether
 * the certificate is new or has changed since it was trusted. The certificate details sit in one
 * selectable column, so the names and the fingerprint can be copied, and the body scrolls when it
 * is long. Trust and cancel only call back to the caller, and tapping outside the dialog counts as
 * cancel.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GppMaybe
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import sh.hnet.comfychair.R
import sh.hnet.comfychair.connection.CertificateIssue
import sh.hnet.comfychair.connection.PendingCertificate

/**
 * Asks whether to trust a server certificate that isn't trusted yet, or that changed since it was
 * trusted; shows its subject, issuer, SHA-256 fingerprint and end of validity.
 */
@Composable
fun CertificateTrustDialog(
    certificate: PendingCertificate,
    onTrust: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Any issue other than CHANGED gets the untrusted wording, in both the title and the message.
    val changed = certificate.issue == CertificateIssue.CHANGED
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Rounded.GppMaybe, contentDescription = null) },
        iconContentColor = MaterialTheme.colorScheme.error,
        title = {
            Text(stringResource(if (changed) R.string.title_certificate_changed else R.string.title_certificate_untrusted))
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(if (changed) R.string.msg_certificate_changed else R.string.msg_certificate_untrusted))
                // One SelectionContainer around all four fields lets a selection run across them.
                SelectionContainer {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Field(stringResource(R.string.label_certificate_subject), certificate.subjectName)
                        Field(stringResource(R.string.label_certificate_issuer), certificate.issuerName)
                        Field(stringResource(R.string.label_certificate_fingerprint), certificate.fingerprint, monospace = true)
                        // The end of validity is the certificate's notAfter, formatted as a
                        // medium-style date in the device locale, with no time of day.
                        Field(
                            stringResource(R.string.label_certificate_valid_until),
                            DateFormat.getDateInstance(DateFormat.MEDIUM).format(certificate.certificate.notAfter),
                        )
                    }
                }
            }
        },
        confirmButton = { Button(onClick = onTrust) { Text(stringResource(R.string.button_trust_certificate)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.button_cancel)) } },
    )
}

/**
 * Draws a small muted label above its value. The fingerprint uses a smaller monospace style so its
 * characters line up.
 */
@Composable
private fun Field(label: String, value: String, monospace: Boolean = false) {
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            value,
            style = if (monospace) {
                MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
            } else {
                MaterialTheme.typography.bodyMedium
            },
        )
    }
}
