/*
 * Collects workflow management events and turns each one into a UI action: a toast, an editor
 * launch for mapping an uploaded workflow, or the export file picker. It uses the screen's
 * context, two activity launchers, and the shared exportFilename state. The export step writes
 * exportFilename before opening the picker.
 */
package sh.hnet.comfychair.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import sh.hnet.comfychair.WorkflowEditorActivity
import sh.hnet.comfychair.viewmodel.WorkflowManagementEvent

private class WorkflowsSettingsScreenEventCollector(
    private val context: Context,
    private val editorLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val exportFilename: MutableState<String>,
) : FlowCollector<WorkflowManagementEvent> {
    override suspend fun emit(value: WorkflowManagementEvent) {
        // WorkflowsChanged is matched but needs no action here.
        when (value) {
            is WorkflowManagementEvent.ShowToast -> {
                // ShowToast carries a string resource id and is shown briefly, while
                // ShowToastMessage carries literal text and uses the long duration.
                Toast.makeText(context, value.messageResId, Toast.LENGTH_SHORT).show()
            }

            is WorkflowManagementEvent.ShowToastMessage -> {
                Toast
                    .makeText(
                        context,
                        value.message,
                        Toast.LENGTH_LONG,
                    ).show()
            }

            is WorkflowManagementEvent.LaunchEditor -> {
                val pendingUpload = value.pendingUpload
                // If the pending upload has no mappingState, nothing is launched and the event is
                // dropped.
                pendingUpload.mappingState?.let { mappingState ->
                    val intent =
                        WorkflowEditorActivity.createIntentForMapping(
                            context = context,
                            workflowJson = pendingUpload.jsonContent,
                            workflowName = pendingUpload.name,
                            workflowDescription = pendingUpload.description,
                            mappingState = mappingState,
                        )
                    // The editor's result comes back through editorLauncher's registered callback,
                    // not through this collector.
                    editorLauncher.launch(intent)
                }
            }

            is WorkflowManagementEvent.LaunchExportFilePicker -> {
                // The suggested name is stored in screen state before the picker opens, so it is
                // available while the picker is showing.
                exportFilename.value = value.suggestedFilename
                exportLauncher.launch(value.suggestedFilename)
            }

            is WorkflowManagementEvent.WorkflowsChanged -> {}
        }
    }
}
