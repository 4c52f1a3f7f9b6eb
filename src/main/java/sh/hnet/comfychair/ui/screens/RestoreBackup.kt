/*
 * Runs the restore for a file already in the Ready step and maps the result. On success it calls
 * onRestored. On failure it checks the file again so the Refused step can show why. On a crash it
 * moves to the Failed step with the crash details.
 */
package sh.hnet.comfychair.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import sh.hnet.comfychair.R
import sh.hnet.comfychair.storage.BackupManager
import sh.hnet.comfychair.storage.BackupRestore
import sh.hnet.comfychair.storage.RestoreResult
import sh.hnet.comfychair.util.AppErrors

/** Restores the validated file and reports the outcome on the restore page. */
private suspend fun restoreBackup(
    context: Context,
    ready: RestoreStep.Ready,
    onRestored: () -> Unit,
    unnamed: String,
    step: MutableState<RestoreStep>,
    busy: MutableState<Boolean>,
) {
    when (val result = BackupRestore.restore(context, ready.file.json)) {
        is RestoreResult.Success -> {
            // The restored message is shown only when the restore skipped no workflows and no
            // prompts.
            if (result.skippedWorkflows.isEmpty() && result.skippedPrompts.isEmpty()) {
                AppErrors.notify(context, R.string.msg_backup_restored)
            }
            onRestored()
        }
        is RestoreResult.Failure -> step.value =
            RestoreStep.Refused(
                ready.file.displayName ?: unnamed,
                BackupManager(context).check(ready.file.json),
            )
        is RestoreResult.Crashed ->
            step.value = RestoreStep.Failed(result.details)
    }
    busy.value = false
}
