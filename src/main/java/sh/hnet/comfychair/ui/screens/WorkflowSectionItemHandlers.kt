/*
 * Renders one workflow section as a lazy list item, titled from workflow_section_tti and listing
 * uiState's ttiWorkflows. Each row action either starts an editor activity or is handed to the
 * view model. Because uiState.value is read inside the composable, a change to the state's
 * workflow list recomposes this section.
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
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.viewmodel.WorkflowManagementUiState
import sh.hnet.comfychair.viewmodel.WorkflowManagementViewModel

internal class WorkflowSectionItemHandlers(
    private val context: Context,
    private val editExistingLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val viewModel: WorkflowManagementViewModel,
    private val uiState: State<WorkflowManagementUiState>,
    private val onOpenDetails: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        WorkflowSection(
            title = stringResource(R.string.workflow_section_tti),
            workflows = uiState.value.ttiWorkflows,
            onUseWorkflow = { workflow: WorkflowManager.Workflow ->
                context.startActivity(
                    WorkflowEditorActivity.createIntent(context, workflow.id),
                )
            },
            onEditInCanvas = { workflow: WorkflowManager.Workflow ->
                editExistingLauncher.launch(
                    WorkflowEditorActivity.createIntentForEditingExisting(context, workflow.id),
                )
            },
            onEdit = viewModel::onEditWorkflow,
            onDuplicate = viewModel::onDuplicateWorkflow,
            onExport = viewModel::onExportWorkflow,
            onDelete = viewModel::onDeleteWorkflow,
            onOpenDetails = onOpenDetails,
        )
    }
}
