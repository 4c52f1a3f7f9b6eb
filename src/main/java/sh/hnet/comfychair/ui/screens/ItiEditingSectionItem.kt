/*
 * Shows the ITI editing workflows as one WorkflowSection and routes each row action either to an
 * activity launch or to a view-model call. The class keeps the context, launcher, view model, UI
 * state and details callback passed in by the host screen. Each call then needs only the lazy item
 * scope, and the list is read fresh from uiState on every composition.
 */
package sh.hnet.comfychair.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowEditorActivity
import sh.hnet.comfychair.viewmodel.WorkflowManagementUiState
import sh.hnet.comfychair.viewmodel.WorkflowManagementViewModel

/**
 * Each invoke reuses these references, so whatever comes back from canvas editing is handled by
 * the callback editExistingLauncher was registered with, not by this class.
 */
internal class ItiEditingSectionItem(
    private val context: Context,
    private val editExistingLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val viewModel: WorkflowManagementViewModel,
    private val uiState: State<WorkflowManagementUiState>,
    private val onOpenDetails: (String) -> Unit,
) {
    /**
     * Reading uiState.value during composition subscribes to that State, so a change in
     * itiEditingWorkflows recomposes the section. Using a workflow calls startActivity and expects
     * no result. Edit-in-canvas goes through editExistingLauncher so that its ActivityResult is
     * delivered.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {

        // ITI Editing section
        WorkflowSection(
            title = stringResource(R.string.workflow_section_iti_editing),
            workflows = uiState.value.itiEditingWorkflows,
            onUseWorkflow = { workflow ->
                context.startActivity(
                    WorkflowEditorActivity.createIntent(context, workflow.id)
                )
            },
            onEditInCanvas = { workflow ->
                editExistingLauncher.launch(
                    WorkflowEditorActivity.createIntentForEditingExisting(context, workflow.id)
                )
            },
            onEdit = { workflow -> viewModel.onEditWorkflow(workflow) },
            onDuplicate = { workflow -> viewModel.onDuplicateWorkflow(workflow) },
            onExport = { workflow -> viewModel.onExportWorkflow(workflow) },
            onDelete = { workflow -> viewModel.onDeleteWorkflow(workflow) },
            onOpenDetails = onOpenDetails,
        )
    }
}
