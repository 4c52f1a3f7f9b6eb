/*
 * Reads and restores a backup picked by the user, through BackupRestore. readBackupFile turns the
 * picked Uri into a ChosenBackup first; restoreChosenBackup then restores its json.
 */
package sh.hnet.comfychair.ui.screens

import android.content.Context
import android.net.Uri
import sh.hnet.comfychair.R
import sh.hnet.comfychair.storage.BackupCheck
import sh.hnet.comfychair.storage.BackupRestore
import sh.hnet.comfychair.storage.RestoreResult
import sh.hnet.comfychair.util.AppErrors

/**
 * A backup file picked on the first-run wizard's restore page: its text, the name it was picked
 * under and what it holds ([contents] is null when the file could not be read).
 */
internal class ChosenBackup(val json: String, val displayName: String?, val contents: BackupCheck?)

/** Reads the picked file and checks it; an unreadable file carries the [unnamed] label. */
internal suspend fun readBackupFile(context: Context, uri: Uri, unnamed: String): ChosenBackup {
    /**
     * An unreadable file yields empty json, the unnamed label and null contents; the check is not
     * run for it.
     */
    val file = BackupRestore.read(context, uri) ?: return ChosenBackup("", unnamed, null)
    return ChosenBackup(file.json, file.displayName, BackupRestore.check(context, file.json))
}

/**
 * Restores [file]. A complete restore is confirmed with a toast; [onRestored] follows every
 * success. A refused or crashed restore hands its details to [onFailure].
 */
internal suspend fun restoreChosenBackup(
    context: Context,
    file: ChosenBackup,
    unnamedFile: String,
    onRestored: () -> Unit,
    onFailure: (String?) -> Unit,
) {
    // A Failure message is prefixed with the file name, falling back to unnamedFile, for example
    // "backup.json: " followed by the resource text. A Crashed result passes its details
    // unchanged.
    when (val result = BackupRestore.restore(context, file.json)) {
        is RestoreResult.Success -> {
            // The toast appears only when no workflows and no prompts were skipped; a partial
            // restore still calls onRestored, but without this toast.
            if (result.skippedWorkflows.isEmpty() && result.skippedPrompts.isEmpty()) {
                AppErrors.notify(context, R.string.msg_backup_restored)
            }
            onRestored()
        }
        is RestoreResult.Failure ->
            onFailure("${file.displayName ?: unnamedFile}: ${context.getString(result.errorMessageResId)}")
        is RestoreResult.Crashed -> onFailure(result.details)
    }
}
