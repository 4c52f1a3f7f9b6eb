package sh.hnet.comfychair.storage

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.cache.MediaCache
import sh.hnet.comfychair.cache.MediaStateHolder
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.util.AppError
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.Obfuscator

/**
 * Bridges callers and [BackupManager]: reads a backup file from a content Uri,
 * checks and restores it, and reconciles the live singletons afterwards.
 *
 * When servers change, the connection is brought down; otherwise the media
 * caches are cleared.
 */
object BackupRestore {

    private const val TAG = "BackupRestore"

    /** A backup file read from storage, plus the name it was picked under. */
    data class BackupFile(val json: String, val displayName: String?)

    suspend fun read(context: Context, uri: Uri): BackupFile? = withContext(Dispatchers.IO) {
        try {
            // A missing stream returns null, the same result as a read error, so callers can't
            // tell the two apart.
            val json = context.contentResolver.openInputStream(uri)?.use { stream ->
                stream.bufferedReader().use { it.readText() }
            } ?: return@withContext null
            // The name lookup never fails the read; an unknown name just becomes null.
            BackupFile(json, displayName(context, uri))
        } catch (e: Exception) {
            DebugLogger.e(TAG, "Failed to read backup file: ${Obfuscator.error(e)}")
            null
        }
    }

    private fun displayName(context: Context, uri: Uri): String? {
        return try {
            context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun check(context: Context, json: String): BackupCheck =
        withContext(Dispatchers.Default) {
            BackupManager(context).check(json)
        }

    /**
     * Write the backup into SharedPreferences, then reconcile live state.
     */
    suspend fun restore(context: Context, json: String): RestoreResult {
        // Only the application context goes into the restore and the managers it re-initialises.
        val appContext = context.applicationContext
        val result = withContext(Dispatchers.IO) {
            val written = BackupManager(appContext).restoreBackup(json)
            // Workflows are reloaded only after a successful write, and inside this block, so
            // before the live state below is reconciled.
            if (written is RestoreResult.Success) {
                // Re-initialise so workflows are loaded from the restored data.
                WorkflowManager.initialize(appContext)
                WorkflowManager.reloadWorkflows()
            }
            written
        }

        if (result is RestoreResult.Success) {
            // Changed servers bring the connection down; otherwise only the media caches are
            // cleared.
            if (result.serversChanged) {
                ConnectionManager.disconnect()
            } else {
                MediaCache.clearAll()
                MediaStateHolder.clearAll()
            }

            // Preset listeners are notified in both branches.
            PromptPresetStorage.notifyChanged()

            // A partial restore still returns Success; skipped items are only reported.
            reportSkipped(appContext, result)
        }
        return result
    }

    /** Reports workflows and prompts that were skipped during a restore, if any. */
    private fun reportSkipped(context: Context, result: RestoreResult.Success) {
        // Nothing is reported when both skip lists are empty.
        if (result.skippedWorkflows.isEmpty() && result.skippedPrompts.isEmpty()) return
        // Each non-empty list adds one detail line, with names joined as "a, b".
        val details = buildList {
            if (result.skippedWorkflows.isNotEmpty()) {
                add(context.getString(
                    R.string.label_backup_skipped_workflows,
                    result.skippedWorkflows.joinToString(", "),
                ))
            }
            if (result.skippedPrompts.isNotEmpty()) {
                add(context.getString(
                    R.string.label_backup_skipped_prompts,
                    result.skippedPrompts.joinToString(", "),
                ))
            }
        }
        AppErrors.report(
            AppError(
                context.getString(R.string.error_backup_restore_partial),
                details = details,
            )
        )
    }
}
