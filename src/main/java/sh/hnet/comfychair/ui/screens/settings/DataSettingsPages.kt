/*
 * Builds four settings pages for backup and restore, cache clearing, debug logging and resets,
 * each drawn inside SettingsPage with its rows grouped by SettingsGroup. The data work is handed
 * to SettingsViewModel, which receives the Context or a picked Uri. Only the debug-log export
 * writes its output here, through the content resolver. Each page keeps its own remembered flags,
 * and these decide whether a confirmation or viewer dialog is composed after the page. A dialog
 * appears when its flag turns true and leaves when its onDismiss resets the flag. The private
 * timestamp helper supplies the default file names for both the backup and the log export.
 */
package sh.hnet.comfychair.ui.screens.settings

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.SaveAlt
import androidx.compose.material.icons.rounded.SettingsBackupRestore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.LogViewerDialog
import sh.hnet.comfychair.ui.components.settings.ConfirmDestructiveDialog
import sh.hnet.comfychair.ui.components.settings.SettingsActionButton
import sh.hnet.comfychair.ui.components.settings.SettingsActionRow
import sh.hnet.comfychair.ui.components.settings.SettingsDescription
import sh.hnet.comfychair.ui.components.settings.SettingsGroup
import sh.hnet.comfychair.ui.components.settings.SettingsPage
import sh.hnet.comfychair.ui.components.settings.SettingsSwitchRow
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.viewmodel.SettingsViewModel

/** Timestamp used in default backup and debug-log file names. */
private fun timestamp(): String =
    SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

/** Settings → Backup & Restore. Hosts the create-document / get-content
 *  launchers; backup and restore are handed to [viewModel]. */
@Composable
fun BackupSettingsPage(
    viewModel: SettingsViewModel,
    onNavigateBack: () -> Unit
) {
    // The Context is read during composition so that the launcher callbacks and the view model
    // calls, which run later, can reuse it.
    val context = LocalContext.current

    // CreateDocument asks the user where to save a new JSON file. The callback gets null when the
    // picker is cancelled, and then nothing is written; otherwise the view model writes the backup
    // into the chosen Uri.
    val backupLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json")
    ) { uri: Uri? ->
        if (uri != null) viewModel.createBackup(context, uri)
    }
    // GetContent returns the Uri of an existing file the user picks. Unlike createBackup,
    // startRestore is given only the Uri and no Context.
    val restoreLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) viewModel.startRestore(uri)
    }

    SettingsPage(title = stringResource(R.string.title_backup_restore), onNavigateBack = onNavigateBack) {
        SettingsDescription(stringResource(R.string.desc_backup_restore))
        SettingsGroup {
            // The suggested name is built when the row is clicked, so each click takes the current
            // time in yyyyMMdd_HHmmss form between the fixed prefix and the .json suffix; the user
            // may still rename it in the picker.
            row { shapes ->
                SettingsActionRow(
                    shapes,
                    Icons.Rounded.SaveAlt,
                    stringResource(R.string.button_backup_create),
                    onClick = { backupLauncher.launch("comfychair_backup_${timestamp()}.json") }
                )
            }
            // For GetContent, the launch argument is a MIME type filter for the picker, not a file
            // name.
            row { shapes ->
                SettingsActionRow(
                    shapes,
                    Icons.Rounded.SettingsBackupRestore,
                    stringResource(R.string.button_backup_restore),
                    onClick = { restoreLauncher.launch("application/json") }
                )
            }
        }
    }
}

/** Settings → Cache. Clears the cache behind a confirmation. */
@Composable
fun CacheSettingsPage(
    viewModel: SettingsViewModel,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    // True while the confirmation is shown; the button sets it, and this code clears it only
    // through the dialog's onDismiss.
    var showConfirm by remember { mutableStateOf(false) }

    SettingsPage(title = stringResource(R.string.title_settings_cache_page), onNavigateBack = onNavigateBack) {
        SettingsDescription(stringResource(R.string.desc_settings_cache_page))
        SettingsActionButton(
            icon = Icons.Rounded.DeleteSweep,
            label = stringResource(R.string.button_clear_cache),
            onClick = { showConfirm = true },
            destructive = true
        )
    }

    // The dialog is composed after SettingsPage rather than inside its content, so it is drawn
    // over the page.
    if (showConfirm) {
        ConfirmDestructiveDialog(
            title = stringResource(R.string.title_confirm_clear_cache),
            message = stringResource(R.string.msg_confirm_clear_cache),
            confirmText = stringResource(R.string.button_clear),
            onConfirm = { viewModel.clearCache(context) },
            onDismiss = { showConfirm = false },
            icon = Icons.Rounded.DeleteSweep
        )
    }
}

/** Settings → Debug Log. Toggles debug logging, views the log, and exports it. */
@Composable
fun DebugLogSettingsPage(
    viewModel: SettingsViewModel,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    // collectAsState turns the view model's flow into Compose state, so the switch and the viewer
    // row below recompose whenever the stored setting changes.
    val debugLoggingEnabled by viewModel.isDebugLoggingEnabled.collectAsState()
    var showLogViewer by remember { mutableStateOf(false) }

    // Saving the log happens entirely in this callback: the whole log is exported as one string
    // and written as UTF-8 bytes into the document the user created.
    val logLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("text/plain")
    ) { uri: Uri? ->
        if (uri != null) {
            // The try covers opening the stream, writing and showing the toast, so any exception
            // in these steps skips the success toast.
            try {
                // use closes the output stream after the write, including when the write throws.
                context.contentResolver.openOutputStream(uri)?.use { out ->
                    out.write(DebugLogger.exportToString().toByteArray(Charsets.UTF_8))
                }
                Toast.makeText(
                    context,
                    R.string.msg_debug_log_saved,
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                // The failure is reported through AppErrors with a fixed message resource; the
                // exception is not rethrown, so the settings screen keeps running.
                AppErrors.report(context, R.string.error_debug_log_save)
            }
        }
    }

    SettingsPage(title = stringResource(R.string.title_settings_debug_log), onNavigateBack = onNavigateBack) {
        SettingsDescription(stringResource(R.string.desc_debug_logging))
        SettingsGroup {
            row { shapes ->
                SettingsSwitchRow(
                    shapes,
                    title = stringResource(R.string.label_debug_logging_enable),
                    checked = debugLoggingEnabled,
                    onCheckedChange = { enabled ->
                        viewModel.setDebugLoggingEnabled(context, enabled)
                    },
                    description = stringResource(R.string.desc_debug_logging_enable)
                )
            }
            // The viewer row is only shown while debug logging is enabled.
            if (debugLoggingEnabled) {
                row { shapes ->
                    SettingsActionRow(
                        shapes,
                        Icons.Rounded.BugReport,
                        stringResource(R.string.button_debug_logging_view),
                        onClick = { showLogViewer = true }
                    )
                }
            }
        }
    }

    // The viewer's save action reuses logLauncher with a name such as comfychair_log_ followed by
    // the click-time timestamp and .txt; the actual write happens in the launcher callback above.
    if (showLogViewer) {
        LogViewerDialog(
            onDismiss = { showLogViewer = false },
            onSave = { logLauncher.launch("comfychair_log_${timestamp()}.txt") }
        )
    }
}

/** Settings → Reset. Resets prompts and library, or restores defaults, each behind a confirmation. */
@Composable
fun ResetSettingsPage(
    viewModel: SettingsViewModel,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    // Each destructive action has its own flag, so the two confirmations are opened and dismissed
    // independently.
    var showResetPrompts by remember { mutableStateOf(false) }
    var showRestoreDefaults by remember { mutableStateOf(false) }

    SettingsPage(title = stringResource(R.string.title_settings_reset), onNavigateBack = onNavigateBack) {
        SettingsDescription(stringResource(R.string.desc_settings_reset))
        SettingsGroup {
            row { shapes ->
                SettingsActionRow(
                    shapes,
                    Icons.Rounded.RestartAlt,
                    stringResource(R.string.button_reset_prompts_and_library),
                    onClick = { showResetPrompts = true },
                    destructive = true
                )
            }
            row { shapes ->
                SettingsActionRow(
                    shapes,
                    Icons.Rounded.Restore,
                    stringResource(R.string.button_restore_defaults),
                    onClick = { showRestoreDefaults = true },
                    destructive = true
                )
            }
        }
    }

    // Confirming calls resetPromptsAndLibrary with the Context; the flag is reset only through
    // onDismiss.
    if (showResetPrompts) {
        ConfirmDestructiveDialog(
            title = stringResource(R.string.title_confirm_reset_prompts),
            message = stringResource(R.string.msg_confirm_reset_prompts),
            confirmText = stringResource(R.string.button_reset),
            onConfirm = { viewModel.resetPromptsAndLibrary(context) },
            onDismiss = { showResetPrompts = false },
            icon = Icons.Rounded.RestartAlt
        )
    }
    // Confirming calls restoreDefaults with the Context, through the same confirmation pattern as
    // the prompt reset but with its own texts and icon.
    if (showRestoreDefaults) {
        ConfirmDestructiveDialog(
            title = stringResource(R.string.title_confirm_restore_defaults),
            message = stringResource(R.string.msg_confirm_restore_defaults),
            confirmText = stringResource(R.string.button_restore),
            onConfirm = { viewModel.restoreDefaults(context) },
            onDismiss = { showRestoreDefaults = false },
            icon = Icons.Rounded.Restore
        )
    }
}
