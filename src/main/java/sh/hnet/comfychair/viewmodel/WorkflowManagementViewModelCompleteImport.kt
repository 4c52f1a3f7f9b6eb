/*
 * Saves a pending upload through WorkflowManager with its field mappings and custom fields. On
 * failure it reports the error. On success it shows any conversion notes, widens the filter if
 * needed, reloads the list and emits the new id. The pending upload and warnings are cleared
 * afterwards in both outcomes.
 */
package sh.hnet.comfychair.viewmodel

import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.model.CustomField
import sh.hnet.comfychair.util.AppError
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.workflow.PendingWorkflowUpload

/** Commit a pending workflow import with its field mappings; clears the pending state. */
internal suspend fun WorkflowManagementViewModel.completeImport(
    pending: PendingWorkflowUpload,
    fieldMappings: Map<String, Pair<String, String>>,
    customFields: List<CustomField>,
    conversionWarnings: List<String>,
) {
    val result = WorkflowManager.addUserWorkflowWithMapping(
        pending.name, pending.description, pending.jsonContent,
        pending.type, fieldMappings, customFields,
    )
    val imported = result.getOrNull()
    if (imported != null) {
        if (conversionWarnings.isNotEmpty()) {
            // The count is passed twice, once to pick the plural form and once as the format
            // argument. Without a context or resources, the English fallback is used.
            val message = applicationContext?.resources
                ?.getQuantityString(
                    R.plurals.msg_litegraph_conversion_notes,
                    conversionWarnings.size,
                    conversionWarnings.size,
                ) ?: "Conversion completed with ${conversionWarnings.size} note(s)"
            AppErrors.report(
                AppError(message = message, details = conversionWarnings),
            )
        }
        // Resetting to ALL keeps a workflow visible after the reload when the current filter
        // excludes its type.
        if (imported.type !in _uiState.value.filter.types) {
            onFilterChange(WorkflowFilter.ALL)
        }
        loadWorkflows()
        emitEvent(WorkflowManagementEvent.WorkflowImported(imported.id))
    } else {
        reportFailure(R.string.error_workflow_import, result.exceptionOrNull())
    }
    _uiState.value = _uiState.value.copy(
        pendingWorkflowUpload = null,
        litegraphConversionWarnings = emptyList(),
    )
}
