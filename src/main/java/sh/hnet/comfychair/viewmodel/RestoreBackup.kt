/*
 * Reads a backup from the Uri, restores it and reports the outcome through the view model's event
 * flow. A null read or a Failure gives an error toast. A Crashed result goes to the app-wide error
 * reporter instead. A Success reloads settings with the debug-logging state captured by the
 * caller, then emits refresh events.
 */
package sh.hnet.comfychair.viewmodel

import android.content.Context
import android.net.Uri
import sh.hnet.comfychair.R
import sh.hnet.comfychair.storage.BackupRestore
import sh.hnet.comfychair.storage.RestoreResult
import sh.hnet.comfychair.util.AppError
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.util.DebugLogger

internal suspend fun restoreBackup(context: Context, uri: Uri, model: SettingsViewModel, wasDebugLoggingEnabled: Boolean) {
    val file = BackupRestore.read(context, uri)
    // A read that returns null ends the restore here, before anything is written.
    if (file == null) {
        DebugLogger.e("SettingsViewModel", "Backup file read returned null")
        model._events.emit(SettingsEvent.ShowToast(R.string.error_backup_restore))
        return
    }
    when (val result = BackupRestore.restore(context, file.json)) {
        is RestoreResult.Success -> {
            model.reloadAppSettings(context, wasDebugLoggingEnabled)
            // If any workflows or prompts were skipped, no success toast is emitted here; the
            // refresh events still follow.
            if (result.skippedWorkflows.isEmpty() && result.skippedPrompts.isEmpty()) {
                model._events.emit(SettingsEvent.ShowToast(R.string.msg_backup_restore_success))
            }
            model._events.emit(SettingsEvent.SavedStateChanged)
            model._events.emit(SettingsEvent.MediaCleared)
            // Login is requested last, after the refresh events, and only when the restore changed
            // the server list.
            if (result.serversChanged) {
                model._events.emit(SettingsEvent.NavigateToLogin)
            }
        }
        is RestoreResult.Failure -> {
            DebugLogger.e("SettingsViewModel", "Restore failed with error: ${result.errorMessageResId}")
            model._events.emit(SettingsEvent.ShowToast(result.errorMessageResId))
        }
        is RestoreResult.Crashed -> {
            AppErrors.report(
                AppError(
                    context.getString(R.string.error_backup_restore),
                    result.details
                )
            )
        }
    }
}
