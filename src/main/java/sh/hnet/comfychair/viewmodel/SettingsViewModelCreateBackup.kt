package sh.hnet.comfychair.viewmodel

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sh.hnet.comfychair.R

internal suspend fun SettingsViewModel.runCreateBackup(context: Context, uri: Uri) {
    /* Create the backup, write it to the chosen uri, then report the outcome as a toast. */
    val backup = withContext(Dispatchers.IO) { createBackupResult(context) }
    if (backup.isSuccess) {
        val backupJson = backup.getOrThrow()
        // The uri is written only after creation succeeded.
        val exported = withContext(Dispatchers.IO) {
            writeBackupSuccess(context, uri, backupJson)
        }
        if (exported) {
            _events.emit(SettingsEvent.ShowToast(R.string.msg_backup_created_success))
        } else {
            // Writing the backup to the uri failed.
            _events.emit(SettingsEvent.ShowToast(R.string.error_backup_create))
        }
    }
    // Only a failed backup creation reaches here, because success was already reported above, so
    // each call emits exactly one toast.
    backup.exceptionOrNull()?.let {
        _events.emit(SettingsEvent.ShowToast(R.string.error_backup_create))
    }
}
