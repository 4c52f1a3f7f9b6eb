/*
 * Builds the content of one lazy-list item: the ITV section of the workflow management screen.
 * Reading uiState.value gives the current itvWorkflows list. Each per-workflow action is wrapped
 * in a remembered lambda, and the title, list and callbacks all go to WorkflowSection. Two
 * callbacks open WorkflowEditorActivity: one through startActivity, the other through the result
 * launcher. Four callbacks forward to the view model, and onOpenDetails is passed through
 * unchanged.
 */
package sh.hnet.comfychair.ui.screens

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowEditorActivity
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.viewmodel.WorkflowManagementUiState
import sh.hnet.comfychair.viewmodel.WorkflowManagementViewModel

/**
 * Lazy list item content for the ITV workflow section.
 */
internal class ItvSectionItem(
    private val context: Context,
    private val editExistingLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val viewModel: WorkflowManagementViewModel,
    private val uiState: State<WorkflowManagementUiState>,
    private val onOpenDetails: (String) -> Unit,
) {
    /**
     * Reading uiState.value here subscribes this composable to the Compose State, so it recomposes
     * with a fresh list whenever the state changes.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val itvTitle = stringResource(R.string.workflow_section_itv)
        val itvWorkflows =
            uiState.value.itvWorkflows
        // The local copy makes the lambda below capture only the Context, not this item object.
        val context = this.context
        // remember keyed on context keeps the same lambda instance across recompositions until the
        // context changes.
        val onUseItvWorkflow: (WorkflowManager.Workflow) -> Unit = remember(context) {
            { workflow: WorkflowManager.Workflow ->
                val intent = WorkflowEditorActivity.createIntent(context, workflow.id)
                context.startActivity(intent)
            }
        }
        val editExistingLauncher = this.editExistingLauncher
        // Launching through editExistingLauncher sends the editor's result to the callback the
        // launcher was registered with. The lambda is rebuilt if either captured value changes.
        val onEditItvExisting: (WorkflowManager.Workflow) -> Unit = remember(editExistingLauncher, context) {
            { workflow: WorkflowManager.Workflow ->
                editExistingLauncher.launch(
                    WorkflowEditorActivity.createIntentForEditingExisting(context, workflow.id)
                )
            }
        }
        val viewModel = this.viewModel
        // These four callbacks depend only on viewModel, so they are keyed on it alone.
        val onEditItv: (WorkflowManager.Workflow) -> Unit = remember(viewModel) {
            { workflow: WorkflowManager.Workflow -> viewModel.onEditWorkflow(workflow) }
        }
        val onDuplicateItv: (WorkflowManager.Workflow) -> Unit = remember(viewModel) {
            { workflow: WorkflowManager.Workflow -> viewModel.onDuplicateWorkflow(workflow) }
        }
        val onExportItv: (WorkflowManager.Workflow) -> Unit = remember(viewModel) {
            { workflow: WorkflowManager.Workflow -> viewModel.onExportWorkflow(workflow) }
        }
        val onDeleteItv: (WorkflowManager.Workflow) -> Unit = remember(viewModel) {
            { workflow: WorkflowManager.Workflow -> viewModel.onDeleteWorkflow(workflow) }
        }
        // The arguments are positional, and all seven callbacks except onOpenDetails share one
        // type. Swapping two of them would still compile but bind the wrong action.
        WorkflowSection(
            itvTitle,
            itvWorkflows,
            onUseItvWorkflow,
            onEditItvExisting,
            onEditItv,
            onDuplicateItv,
            onExportItv,
            onDeleteItv,
            onOpenDetails,
        )
    }
}
