package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.drop
import sh.hnet.comfychair.R
import sh.hnet.comfychair.model.AuthCredentials
import sh.hnet.comfychair.model.AuthType
import sh.hnet.comfychair.model.Server
import sh.hnet.comfychair.ui.components.dialogs.DialogDropdownField
import sh.hnet.comfychair.ui.components.dialogs.DialogSecureField
import sh.hnet.comfychair.ui.components.dialogs.DialogTextField
import sh.hnet.comfychair.ui.components.dialogs.FullScreenFormDialog

/**
 * The four messages are passed by position, so their order must match the ServerFormMessages
 * constructor. This is not remembered, so the strings are read again on every composition and
 * follow locale changes.
 */
@Composable
fun rememberServerFormMessages(): ServerFormMessages = ServerFormMessages(
    stringResource(R.string.error_required),
    stringResource(R.string.error_invalid_hostname),
    stringResource(R.string.error_invalid_port),
    stringResource(R.string.error_server_name_taken)
)

/**
 * The server form fields: name, hostname + port, auth type selector, and — for the
 * credential-bearing auth types — username/password or token inputs.
 *
 * @param missingCredentials when true, credentials were not carried over from a
 *   backup; a hint is shown and the credential field gets focus.
 */
@Composable
fun ColumnScope.ServerFormFields(
    state: ServerFormState,
    missingCredentials: Boolean = false
) {
    val messages = rememberServerFormMessages()

    // Clear a stale credential error once the field is actually edited.
    LaunchedEffect(state.passwordState) {
        // snapshotFlow emits the current text first, so drop(1) skips it. Without it, an error set
        // before the field is touched (such as a failed save) would be cleared at once. Only a
        // real edit clears it. Keying on the state object restarts the watcher if it is replaced.
        snapshotFlow { state.passwordState.text.toString() }
            .drop(1).collect { state.passwordError = null }
    }
    LaunchedEffect(state.tokenState) {
        snapshotFlow { state.tokenState.text.toString() }
            .drop(1).collect { state.tokenError = null }
    }

    // Auto-focus the first relevant field on open.
    val nameFocusRequester = remember { FocusRequester() }
    val credentialFocusRequester = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the form first opens, not on later
    // recompositions. Under NONE or BROWSER, no field carries credentialFocusRequester.
    LaunchedEffect(Unit) {
        (if (missingCredentials) credentialFocusRequester else nameFocusRequester).requestFocus()
    }

    // Hint shown under the credential fields when they were not restored.
    val lockedByBackupHint = if (missingCredentials) {
        stringResource(R.string.label_credentials_not_in_backup)
    } else null

    // Name field, full width
    DialogTextField(
        value = state.name,
        onValueChange = {
            state.name = it
            state.nameError = null
        },
        label = stringResource(R.string.label_server_name),
        modifier = Modifier.focusRequester(nameFocusRequester),
        error = state.nameError,
        placeholder = stringResource(R.string.placeholder_server_name)
    )

    // Hostname + port in one row, weighted 2:1.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        DialogTextField(
            value = state.hostname,
            onValueChange = { input ->
                state.hostname = input
                val t = input.trim()
                state.hostnameError = if (t.isNotEmpty() && !ServerFormState.isValidHostname(t))
                    messages.invalidHostname else null
            },
            label = stringResource(R.string.hint_hostname),
            modifier = Modifier.weight(2f),
            error = state.hostnameError,
            keyboardType = KeyboardType.Uri,
            placeholder = stringResource(R.string.placeholder_server_hostname)
        )
        DialogTextField(
            value = state.port,
            onValueChange = { input ->
                state.port = input
                val t = input.trim()
                state.portError = if (t.isNotEmpty()) {
                    val p = t.toIntOrNull()
                    // Non-numeric text and out-of-range values such as "0" or "70000" are flagged.
                    // Blank input gets no error while typing.
                    if (p == null || p !in 1..65535) messages.invalidPort else null
                } else null
            },
            label = stringResource(R.string.hint_port),
            modifier = Modifier.weight(1f),
            error = state.portError,
            keyboardType = KeyboardType.Number
        )
    }

    // Auth type selector, full width
    val authTypeOptions = listOf(
        AuthType.NONE to stringResource(R.string.option_auth_type_none),
        AuthType.BASIC to stringResource(R.string.option_auth_type_basic),
        AuthType.BEARER to stringResource(R.string.option_auth_type_bearer),
        AuthType.BROWSER to stringResource(R.string.option_auth_type_browser)
    )
    // Changing the type clears only the credential errors. Typed username, password and token
    // values are kept, so switching back restores them.
    DialogDropdownField(
        label = stringResource(R.string.label_auth_type),
        options = authTypeOptions,
        selectedValue = state.authType,
        onValueChange = {
            state.authType = it
            // Clear credential errors left from the previous auth type.
            state.usernameError = null
            state.passwordError = null
            state.tokenError = null
        }
    )

    // Credentials, full width, only if auth type requires them
    val storedEncryptedHint = stringResource(R.string.label_stored_encrypted)
    // Only BASIC and BEARER attach credentialFocusRequester. BROWSER shows text only, and NONE
    // shows nothing.
    when (state.authType) {
        AuthType.BASIC -> {
            DialogTextField(
                value = state.username,
                onValueChange = {
                    state.username = it
                    state.usernameError = null
                },
                label = stringResource(R.string.label_auth_username),
                modifier = Modifier.focusRequester(credentialFocusRequester),
                error = state.usernameError,
                supportingText = lockedByBackupHint
            )
            // The password field always shows the encrypted-storage hint. The backup hint appears
            // on the username field instead.
            DialogSecureField(
                state = state.passwordState,
                label = stringResource(R.string.label_auth_password),
                error = state.passwordError,
                supportingText = storedEncryptedHint
            )
        }
        AuthType.BEARER -> {
            // For bearer, the backup hint replaces the encrypted-storage hint, since one field has
            // to show both.
            DialogSecureField(
                state = state.tokenState,
                label = stringResource(R.string.label_auth_token),
                modifier = Modifier.focusRequester(credentialFocusRequester),
                error = state.tokenError,
                supportingText = lockedByBackupHint ?: storedEncryptedHint
            )
        }
        AuthType.BROWSER -> {
            Text(
                text = stringResource(R.string.label_auth_browser_info),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        AuthType.NONE -> {}
    }
}

/**
 * A full-screen modal dialog for adding or editing a ComfyUI server.
 *
 * Renders [ServerFormFields]; all form state is delegated to [ServerFormState]
 * which is owned here.
 *
 * @param server the server to prefill the form with, or null to add one.
 * @param existingCredentials credentials to prefill for an existing server.
 * @param missingCredentials when true, credentials were not carried over from a backup.
 * @param connect when true the save button reads "Save & Connect".
 * @param busy shows the dialog as busy.
 * @param error a failed-save error to surface in the form.
 * @param isNameTaken predicate that returns true when a server name is already in use.
 * @param onDismiss called when the user cancels or navigates back.
 * @param onSave called with the validated trimmed name, hostname, port, auth type and
 *   the credentials built from the current field values.
 */
@Composable
fun ServerDialog(
    server: Server?,
    existingCredentials: AuthCredentials = AuthCredentials.None,
    missingCredentials: Boolean = false,
    connect: Boolean = false,
    busy: Boolean = false,
    error: ServerFormError? = null,
    isNameTaken: (name: String, excludeId: String?) -> Boolean,
    onDismiss: () -> Unit,
    onSave: (name: String, hostname: String, port: Int, authType: AuthType, credentials: AuthCredentials) -> Unit
) {
    // Remembered without keys, so the form is built once from server and existingCredentials.
    // Later changes to those arguments do not reset the fields the user is editing.
    val state = remember { ServerFormState(server, existingCredentials) }
    val messages = rememberServerFormMessages()

    // Surface a failed save on the offending field.
    LaunchedEffect(error) {
        if (error == null) return@LaunchedEffect
        // Errors not tied to credentials go on the hostname field. Credential errors go on
        // whichever secret field the current auth type shows.
        if (!error.onCredentials) {
            state.hostnameError = error.message
        } else when (state.authType) {
            AuthType.BASIC -> state.passwordError = error.message
            AuthType.BEARER -> state.tokenError = error.message
            else -> state.hostnameError = error.message
        }
    }

    FullScreenFormDialog(
        title = stringResource(
            if (state.isEditMode) R.string.title_server_edit else R.string.title_server_add
        ),
        confirmText = stringResource(
            if (connect) R.string.button_save_and_connect else R.string.button_save
        ),
        onConfirm = {
            if (state.validate(messages, isNameTaken)) {
                // toInt() throws on non-numeric text, so this line depends on validate returning
                // true only for a usable port.
                onSave(
                    state.name.trim(),
                    state.hostname.trim(),
                    state.port.trim().toInt(),
                    state.authType,
                    state.buildCredentials()
                )
            }
        },
        onDismiss = onDismiss,
        isDirty = state.hasChanges,
        busy = busy
    ) {
        ServerFormFields(state, missingCredentials)
    }
}
