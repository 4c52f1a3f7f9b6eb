/*
 * Serializes one workflow in the chosen export format and writes it to a content URI, showing a
 * toast for the outcome; only a successful serialization reaches the write and the clearing of the
 * pending export.
 */
package sh.hnet.comfychair.viewmodel

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager

/** Performs the actual export: serializes the workflow, writes it to the chosen URI. */
internal suspend fun WorkflowManagementViewModel.performExport(
    format: ExportFormat,
    workflow: sh.hnet.comfychair.WorkflowManager.Workflow,
    context: Context,
    uri: Uri
) {
    val result = when (format) {
        ExportFormat.INTERNAL -> WorkflowManager.exportWorkflowInternal(workflow.id)
        // Only the UI-format conversion is moved onto the Default dispatcher; the other two
        // formats run on the caller's context.
        ExportFormat.UI -> withContext(Dispatchers.Default) {
            WorkflowManager.exportWorkflowToComfyUIUiFormat(workflow.id)
        }
        ExportFormat.API -> WorkflowManager.exportWorkflowToComfyUIFormat(workflow.id)
    }
    // Returning here leaves pendingExportWorkflow set.
    if (result.isFailure) {
        reportFailure(R.string.error_workflow_export, result.exceptionOrNull())
        return
    }

    val exportJson = result.getOrThrow()
    val success = withContext(Dispatchers.IO) {
        try {
            // The JSON is written as UTF-8 bytes; a null stream skips the write but still yields
            // true.
            context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                outputStream.write(exportJson.toByteArray())
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    if (success) {
        emitEvent(WorkflowManagementEvent.ShowToast(R.string.msg_workflow_export_success))
    } else {
        emitEvent(WorkflowManagementEvent.ShowToast(R.string.error_workflow_export))
    }

    // Cleared after either toast, so a failed write also ends the pending export.
    _uiState.value = _uiState.value.copy(pendingExportWorkflow = null)
}
