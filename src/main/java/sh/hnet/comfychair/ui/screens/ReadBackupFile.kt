/*
 * Reads the chosen backup through BackupRestore and checks its JSON. It then sets the restore step
 * to Ready for a valid result or to Refused otherwise, and clears the busy flag.
 */
package sh.hnet.comfychair.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import sh.hnet.comfychair.storage.BackupCheck
import sh.hnet.comfychair.storage.BackupRestore

/** Reads and validates the chosen file. */
private suspend fun readBackupFile(
    context: Context,
    uri: Uri,
    unnamed: String,
    step: MutableState<RestoreStep>,
    busy: MutableState<Boolean>,
) {
    val file = BackupRestore.read(context, uri)
    val check = file?.let { BackupRestore.check(context, it.json) }
    step.value =
        when {
            // An unreadable file is refused without a check result.
            check == null -> RestoreStep.Refused(unnamed, null)
            // The non-null assertions on file hold here because check is non-null only when the
            // read returned a file.
            check is BackupCheck.Valid -> RestoreStep.Ready(file!!, check)
            else -> RestoreStep.Refused(file!!.displayName ?: unnamed, check)
        }
    busy.value = false
}
