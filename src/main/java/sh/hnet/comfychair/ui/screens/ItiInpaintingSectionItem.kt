/*
 * Renders the ITI inpainting workflow list as a WorkflowSection and wires its row actions to the
 * editor activity or the view model. It matches the editing section's wiring; only the title
 * string and the workflow list read from the shared UI state differ.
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
 * The host supplies every dependency once, and invoke captures them in the row-action lambdas.
 */
internal class ItiInpaintingSectionItem(
    private val context: Context,
    private val editExistingLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val viewModel: WorkflowManagementViewModel,
    private val uiState: State<WorkflowManagementUiState>,
    private val onOpenDetails: (String) -> Unit,
) {
    /**
     * Reading uiState.value here ties recomposition to updates of itiInpaintingWorkflows in the
     * shared state.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Both launch paths pass only workflow.id to the editor. The canvas path uses the result
        // launcher so the host can react when editing returns, while edit, duplicate, export and
        // delete are handed to the view model unchanged.
        WorkflowSection(
            title = stringResource(R.string.workflow_section_iti_inpainting),
            workflows = uiState.value.itiInpaintingWorkflows,
            onUseWorkflow = { workflow -> context.startActivity(WorkflowEditorActivity.createIntent(context, workflow.id)) },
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
