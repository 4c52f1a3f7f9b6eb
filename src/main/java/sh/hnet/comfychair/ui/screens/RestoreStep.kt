/*
 * Lists four outcomes of preparing a backup restore; only Ready pairs a backup file with a check
 * result of type Valid.
 */
package sh.hnet.comfychair.ui.screens

import sh.hnet.comfychair.storage.BackupCheck
import sh.hnet.comfychair.storage.BackupRestore

sealed interface RestoreStep {
    data object NoFile : RestoreStep

    data class Ready(val file: BackupRestore.BackupFile, val contents: BackupCheck.Valid) : RestoreStep

    data class Refused(val fileName: String, val check: BackupCheck?) : RestoreStep

    data class Failed(val details: String?) : RestoreStep
}
