/*
 * Shows one workflow from the WorkflowManager library together with the actions that apply to it.
 * The page collects the library's version flow, so any change to the library looks the workflow up
 * again by id; if the id no longer resolves, an empty page titled with the not-found error is
 * shown. Built-in workflows get no structure editing, renaming or deletion, and show a line about
 * duplicating instead. The shared action host gets its callbacks here: imported and duplicated ids
 * open through onOpenOther, and a deletion calls onBack.
 */
package sh.hnet.comfychair.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowEditorActivity
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.WorkflowTypeDisplay
import sh.hnet.comfychair.ui.components.WorkflowGraphPreview
import sh.hnet.comfychair.ui.components.settings.SettingsActionRow
import sh.hnet.comfychair.ui.components.settings.SettingsDescription
import sh.hnet.comfychair.ui.components.settings.SettingsGroup
import sh.hnet.comfychair.ui.components.settings.SettingsNavigationRow
import sh.hnet.comfychair.ui.components.settings.SettingsPage
import sh.hnet.comfychair.ui.components.settings.SettingsSwitchRow
import sh.hnet.comfychair.viewmodel.WorkflowManagementViewModel

/**
 * One workflow: its type, description and graph preview, whether the generation screens offer it, and
 * its actions. A duplicate opens through [onOpenOther]; a deletion goes back.
 */
@Composable
fun WorkflowDetailPage(
    viewModel: WorkflowManagementViewModel,
    workflowId: String,
    onBack: () -> Unit,
    onOpenOther: (String) -> Unit,
) {
    val context = LocalContext.current
    // Collecting the version as state is what makes this page recompose after any change to the
    // workflow library.
    val version by WorkflowManager.workflowsVersion.collectAsState()
    // The lookup is keyed on both the version and the id, so it runs again after a library change
    // or when the page shows another id; keyed on the id alone it would keep showing a stale
    // workflow.
    val workflow = remember(version, workflowId) { WorkflowManager.getWorkflowById(workflowId) }
    // The structure editor is started for a result, unlike openGraph below, but the result itself
    // is not read.
    val editExistingLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A saved edit changes the library, which recomposes this page.
    }
    // The host is composed before the null check, so it stays in composition even after the
    // workflow disappears, for example right after a deletion.
    WorkflowActionsHost(viewModel, onImported = onOpenOther, onDuplicated = onOpenOther, onDeleted = onBack)
    if (workflow == null) {
        // The page body is left empty; only the title and the back navigation remain.
        SettingsPage(title = stringResource(R.string.error_workflow_not_found), onNavigateBack = onBack) {}
        return
    }
    // The graph preview tap and the view graph row share this plain start of the editor, with no
    // result expected.
    val openGraph = { context.startActivity(WorkflowEditorActivity.createIntent(context, workflow.id)) }
    SettingsPage(
        title = workflow.name,
        subtitle = stringResource(WorkflowTypeDisplay.getDisplayNameResId(workflow.type)),
        onNavigateBack = onBack,
    ) {
        if (workflow.description.isNotBlank()) SettingsDescription(workflow.description)
        WorkflowGraphPreview(
            jsonContent = workflow.jsonContent,
            description = stringResource(R.string.button_view_graph),
            onClick = openGraph,
            modifier = Modifier.fillMaxWidth().height(240.dp),
        )
        SettingsGroup {
            // The switch stores the workflow's enabled flag through the view model; the refreshed
            // workflow then arrives through the version key above.
            row { SettingsSwitchRow(it, stringResource(R.string.label_show_in_screens), workflow.isEnabled, { on -> viewModel.setWorkflowEnabled(workflow, on) }) }
        }
        SettingsGroup {
            row { SettingsNavigationRow(it, Icons.Rounded.Visibility, stringResource(R.string.button_view_graph), onClick = openGraph) }
            // Structure editing and renaming are offered only for workflows that are not built in.
            if (!workflow.isBuiltIn) {
                row {
                    SettingsNavigationRow(it, Icons.Rounded.AccountTree, stringResource(R.string.button_edit_structure)) {
                        editExistingLauncher.launch(WorkflowEditorActivity.createIntentForEditingExisting(context, workflow.id))
                    }
                }
                row { SettingsActionRow(it, Icons.Rounded.Edit, stringResource(R.string.button_name_and_description), { viewModel.onEditWorkflow(workflow) }) }
            }
            row { SettingsActionRow(it, Icons.Rounded.ContentCopy, stringResource(R.string.workflow_menu_duplicate), { viewModel.onDuplicateWorkflow(workflow) }) }
            row { SettingsActionRow(it, Icons.Rounded.FileDownload, stringResource(R.string.title_workflow_export), { viewModel.onExportWorkflow(workflow) }) }
            // Deletion is also limited to workflows that are not built in, so built-in ones can
            // only be duplicated or exported.
            if (!workflow.isBuiltIn) {
                row {
                    SettingsActionRow(
                        it, Icons.Rounded.Delete, stringResource(R.string.button_delete_workflow), { viewModel.onDeleteWorkflow(workflow) },
                        destructive = true,
                    )
                }
            }
        }
        // This line replaces the hidden actions for built-in workflows.
        if (workflow.isBuiltIn) SettingsDescription(stringResource(R.string.desc_duplicate_builtin))
    }
}
