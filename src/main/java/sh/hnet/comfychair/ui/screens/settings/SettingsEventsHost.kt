/*
 * Shows toasts and a restore confirmation for the settings screen by listening to a view-model
 * event stream inside a composable. A restore request is parked in local state, and that state
 * alone decides whether the confirmation dialog is composed. Confirm and dismiss both clear it, so
 * the dialog goes away after a single choice.
 */
package sh.hnet.comfychair.ui.screens.settings

import android.content.Context
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SettingsBackupRestore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.dialogs.ConfirmDialog
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.viewmodel.SettingsEvent
import sh.hnet.comfychair.viewmodel.SettingsViewModel

/**
 * Collects the events exposed by `SettingsViewModel` and shows them as toasts and dialogs.
 * `ShowToast` -> `AppErrors.notify` with the message resource id; `ShowRestoreDialog` ->
 * confirm dialog, and on confirm `viewModel.restoreBackup(context, uri)` is called.
 * Other event types are ignored here.
 */
@Composable
fun SettingsEventsHost(viewModel: SettingsViewModel) {
    val context = LocalContext.current
    // Pending backup location to restore; null means no dialog is shown, and the value survives
    // recomposition only.
    var restoreUri by remember { mutableStateOf<Uri?>(null) }

    // Keyed on the view model, so collection restarts for a different instance and is cancelled
    // when this composable leaves composition.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                is SettingsEvent.ShowToast -> AppErrors.notify(context, event.messageResId)
                is SettingsEvent.ShowRestoreDialog -> restoreUri = event.uri
                is SettingsEvent.SavedStateChanged,
                is SettingsEvent.MediaCleared,
                is SettingsEvent.MediaStorageChanged,
                is SettingsEvent.RestartNeeded,
                is SettingsEvent.NavigateToLogin,
                -> {}
            }
        }
    }

    // A later restore event replaces the stored uri, and confirming restores whichever uri is
    // current at that recomposition.
    restoreUri?.let { uri ->
        ConfirmDialog(
            title = stringResource(R.string.title_backup_restore_confirm),
            message = stringResource(R.string.msg_backup_restore_confirm),
            confirmText = stringResource(R.string.button_restore),
            onConfirm = {
                restoreUri = null
                viewModel.restoreBackup(context, uri)
            },
            onDismiss = { restoreUri = null },
            icon = Icons.Rounded.SettingsBackupRestore,
            isDestructive = true,
        )
    }
}
