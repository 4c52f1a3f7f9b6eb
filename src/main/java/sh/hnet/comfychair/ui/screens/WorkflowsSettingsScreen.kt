/*
 * Shows the workflow library and routes every action on it. The view model's state is collected
 * once, and the filter chips and the per-type sections both read it. The chips change the filter
 * through onFilterChange. Row actions go either to the editor activity or to view model calls
 * whose dialogs and events WorkflowActionsHost renders. The floating menu starts a server import,
 * a file pick whose result goes back to the view model, or the editor for a new workflow.
 * WorkflowActionsHost is composed before the screen body, so its attach call and dialogs are live
 * whenever the library is shown.
 */
package sh.hnet.comfychair.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButtonMenu
import androidx.compose.material3.FloatingActionButtonMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MediumFlexibleTopAppBar
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleFloatingActionButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowEditorActivity
import sh.hnet.comfychair.WorkflowManager.Workflow
import sh.hnet.comfychair.WorkflowType
import sh.hnet.comfychair.ui.components.WorkflowThumbnail
import sh.hnet.comfychair.ui.components.dialogs.ActionDialog
import sh.hnet.comfychair.ui.components.dialogs.DialogAction
import sh.hnet.comfychair.ui.components.dialogs.DialogTextField
import sh.hnet.comfychair.ui.components.dialogs.FormDialog
import sh.hnet.comfychair.ui.components.settings.ConfirmDestructiveDialog
import sh.hnet.comfychair.ui.components.settings.groupShapes
import sh.hnet.comfychair.ui.components.shared.TooltipIconButton
import sh.hnet.comfychair.ui.components.workflow.WorkflowImportHost
import sh.hnet.comfychair.viewmodel.ExportFormat
import sh.hnet.comfychair.viewmodel.WorkflowFilter
import sh.hnet.comfychair.viewmodel.WorkflowManagementEvent
import sh.hnet.comfychair.viewmodel.WorkflowManagementViewModel

/**
 * The workflow library: one section per workflow type under a type filter, and a menu button that
 * imports a workflow from the server or from a file, or creates one in the editor. A row opens the workflow's detail page; its menu
 * holds the workflow's actions.
 */
@Composable
fun WorkflowsSettingsScreen(
    viewModel: WorkflowManagementViewModel,
    onNavigateBack: () -> Unit,
    onOpenDetails: (String) -> Unit,
    onOpenServerImport: () -> Unit,
) {
    // The context starts the editor activity and is handed to the view model for file reads and
    // edits.
    val context = LocalContext.current
    // The State object itself, not its value, is passed to the section helpers below, so each
    // helper reads the current lists when it recomposes.
    val uiState = viewModel.uiState.collectAsState()
    // Read once per composition so the chip row and the set of sections always agree on the same
    // filter.
    val filter = uiState.value.filter
    // One launcher serves both editing an existing workflow's structure and creating a new
    // workflow from the floating menu; its result is ignored.
    val editExistingLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A saved edit or a created workflow changes the library, which reloads the lists.
    }
    // GetContent yields null when the user backs out, so a cancelled pick never reaches the view
    // model.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.onFileSelected(context, uri)
    }
    // An import finishes by opening the imported workflow's detail page, because onImported
    // receives the new id and onOpenDetails takes that id.
    WorkflowActionsHost(viewModel, onImported = onOpenDetails)

    // The menu state is saveable, so an open menu survives a configuration change; every menu item
    // closes it before acting.
    var menuOpen by rememberSaveable { mutableStateOf(false) }
    // With exitUntilCollapsed, the bar shrinks as the list scrolls up and only grows back once the
    // list returns to its top; the nested-scroll modifier on the Column feeds it the list's
    // scroll.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().nestedScroll(scrollBehavior.nestedScrollConnection)) {
            // Zero window insets stop the bar from adding status-bar padding of its own.
            MediumFlexibleTopAppBar(
                title = ComposableSingletonsWorkflowsSettingsScreen.titleText,
                navigationIcon = {
                    TooltipIconButton(
                        Icons.AutoMirrored.Rounded.ArrowBack,
                        stringResource(R.string.content_description_back),
                        onNavigateBack,
                    )
                },
                windowInsets = WindowInsets(0, 0, 0, 0),
                scrollBehavior = scrollBehavior,
            )
            // The chips scroll sideways when they are wider than the screen, rather than wrapping.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // There is one chip per WorkflowFilter entry, in enum order; only the chip equal
                // to the current filter is selected and shows the leading icon.
                WorkflowFilter.entries.forEach { entry ->
                    FilterChip(
                        selected = entry == filter,
                        onClick = { viewModel.onFilterChange(entry) },
                        label = { Text(stringResource(filterLabel(entry))) },
                        leadingIcon = if (entry == filter) ComposableSingletonsWorkflowsSettingsScreen.selectedFilterIcon else null,
                    )
                }
            }
            // The 96 dp bottom padding lets the last rows scroll clear of the floating menu button
            // anchored at the bottom end.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // A section is emitted only when its type is in the filter's types, and each item
                // has a fixed key so that sections keep their identity as others appear or
                // disappear.
                val types = filter.types
                // Each helper takes the same five inputs as the inline V2V section, and the
                // composable it returns is invoked with this item scope.
                if (WorkflowType.TTI in types) item(key = "tti") {
                    WorkflowSectionItemHandlers(context, editExistingLauncher, viewModel, uiState, onOpenDetails)(this)
                }
                if (WorkflowType.ITI_EDITING in types) item(key = "iti_editing") {
                    ItiEditingSectionItem(context, editExistingLauncher, viewModel, uiState, onOpenDetails)(this)
                }
                if (WorkflowType.ITI_INPAINTING in types) item(key = "iti_inpainting") {
                    ItiInpaintingSectionItem(context, editExistingLauncher, viewModel, uiState, onOpenDetails)(this)
                }
                if (WorkflowType.TTV in types) item(key = "ttv") {
                    TtvSectionItem(context, editExistingLauncher, viewModel, uiState, onOpenDetails)(this)
                }
                if (WorkflowType.ITV in types) item(key = "itv") {
                    ItvSectionItem(context, editExistingLauncher, viewModel, uiState, onOpenDetails)(this)
                }
                // Viewing the graph starts the editor with the workflow's id and no result, while
                // editing the structure goes through editExistingLauncher; the remaining actions
                // only open view-model dialogs.
                if (WorkflowType.V2V in types) item(key = "v2v") {
                    WorkflowSection(
                        title = stringResource(R.string.workflow_section_v2v),
                        workflows = uiState.value.v2vWorkflows,
                        onUseWorkflow = { context.startActivity(WorkflowEditorActivity.createIntent(context, it.id)) },
                        onEditInCanvas = {
                            editExistingLauncher.launch(WorkflowEditorActivity.createIntentForEditingExisting(context, it.id))
                        },
                        onEdit = viewModel::onEditWorkflow,
                        onDuplicate = viewModel::onDuplicateWorkflow,
                        onExport = viewModel::onExportWorkflow,
                        onDelete = viewModel::onDeleteWorkflow,
                        onOpenDetails = onOpenDetails,
                    )
                }
            }
        }
        // The menu is anchored bottom-end and lifted above the navigation bar; the toggle's
        // content description is read outside the semantics block because stringResource needs
        // composition.
        FloatingActionButtonMenu(
            expanded = menuOpen,
            modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding(),
            button = {
                val addLabel = stringResource(R.string.content_description_add_workflow)
                ToggleFloatingActionButton(
                    checked = menuOpen,
                    onCheckedChange = { menuOpen = it },
                    modifier = Modifier.semantics { contentDescription = addLabel },
                    content = ComposableSingletonsWorkflowsSettingsScreen.menuToggleIcon,
                )
            },
        ) {
            // Server import is handled by the caller's navigation; the menu closes first so it is
            // not left open behind the next screen.
            FloatingActionButtonMenuItem(
                onClick = {
                    menuOpen = false
                    onOpenServerImport()
                },
                text = ComposableSingletonsWorkflowsSettingsScreen.fromServerText,
                icon = ComposableSingletonsWorkflowsSettingsScreen.fromServerIcon,
            )
            // The picker is limited to the application/json MIME type; its result arrives in
            // filePicker's callback above.
            FloatingActionButtonMenuItem(
                onClick = {
                    menuOpen = false
                    filePicker.launch("application/json")
                },
                text = ComposableSingletonsWorkflowsSettingsScreen.fromFileText,
                icon = ComposableSingletonsWorkflowsSettingsScreen.fromFileIcon,
            )
            // createIntent without an id opens the editor on a new workflow, through the same
            // launcher as structure edits.
            FloatingActionButtonMenuItem(
                onClick = {
                    menuOpen = false
                    editExistingLauncher.launch(WorkflowEditorActivity.createIntent(context))
                },
                text = ComposableSingletonsWorkflowsSettingsScreen.createWorkflowText,
                icon = ComposableSingletonsWorkflowsSettingsScreen.createWorkflowIcon,
            )
        }
    }
}

/**
 * The when is exhaustive, so adding a WorkflowFilter entry fails to compile until it is given a
 * label; the single-type filters reuse their section titles, while ALL and ITI have labels of
 * their own.
 */
private fun filterLabel(filter: WorkflowFilter): Int = when (filter) {
    WorkflowFilter.ALL -> R.string.label_workflows_filter_all
    WorkflowFilter.TTI -> R.string.workflow_section_tti
    WorkflowFilter.ITI -> R.string.label_workflows_filter_iti
    WorkflowFilter.TTV -> R.string.workflow_section_ttv
    WorkflowFilter.ITV -> R.string.workflow_section_itv
    WorkflowFilter.V2V -> R.string.workflow_section_v2v
}

/**
 * One type's workflows under [title], as joined rows with a thumbnail. Tapping a row opens its details;
 * its menu views the graph, edits its structure or its name and description, duplicates, exports or
 * deletes it (the last two are refused for built-in workflows by the library).
 */
@Composable
fun WorkflowSection(
    title: String,
    workflows: List<Workflow>,
    onUseWorkflow: (Workflow) -> Unit,
    onEditInCanvas: (Workflow) -> Unit,
    onEdit: (Workflow) -> Unit,
    onDuplicate: (Workflow) -> Unit,
    onExport: (Workflow) -> Unit,
    onDelete: (Workflow) -> Unit,
    onOpenDetails: (String) -> Unit,
) {
    // SegmentedGap keeps the joined rows visually grouped; the title sits inside the same column
    // with its own padding.
    Column(verticalArrangement = Arrangement.spacedBy(ListItemDefaults.SegmentedGap)) {
        Text(
            title,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 6.dp, top = 4.dp, bottom = 6.dp),
        )
        // An empty list still shows the title, followed by the empty message.
        if (workflows.isEmpty()) {
            Text(
                stringResource(R.string.workflow_section_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
        // Each row owns its own menuOpen flag, so opening one row's menu never opens another's.
        workflows.forEachIndexed { index, workflow ->
            var menuOpen by remember { mutableStateOf(false) }
            // act binds an action to this row's workflow and closes the menu before running it, so
            // no action leaves the menu open behind a dialog.
            fun act(action: (Workflow) -> Unit): () -> Unit = {
                menuOpen = false
                action(workflow)
            }
            // The shape comes from the row's index and the list size, so the corners change as
            // rows are added or removed.
            SegmentedListItem(
                onClick = { onOpenDetails(workflow.id) },
                shapes = groupShapes(index, workflows.size),
                modifier = Modifier.fillMaxWidth(),
                leadingContent = { WorkflowThumbnail(workflow.jsonContent) },
                supportingContent = {
                    Text(
                        workflow.description.ifEmpty {
                            // An empty description falls back to a built-in or user-owned label,
                            // so the second line is never blank.
                            stringResource(if (workflow.isBuiltIn) R.string.label_workflow_kind_builtin else R.string.label_workflow_kind_yours)
                        },
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                trailingContent = {
                    Box {
                        // The button only opens the menu; the DropdownMenu beside it in the same
                        // Box anchors to it.
                        TooltipIconButton(Icons.Rounded.MoreVert, stringResource(R.string.content_description_workflow_details), { menuOpen = true })
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            MenuRow(R.string.button_view_graph, Icons.Rounded.Visibility, act(onUseWorkflow))
                            // Structure and name/description edits are offered only for user-owned
                            // workflows; viewing, duplicating, exporting and deleting are offered
                            // for every workflow.
                            if (!workflow.isBuiltIn) {
                                MenuRow(R.string.button_edit_structure, Icons.Rounded.AccountTree, act(onEditInCanvas))
                                MenuRow(R.string.button_name_and_description, Icons.Rounded.Edit, act(onEdit))
                            }
                            MenuRow(R.string.workflow_menu_duplicate, Icons.Rounded.ContentCopy, act(onDuplicate))
                            MenuRow(R.string.title_workflow_export, Icons.Rounded.FileDownload, act(onExport))
                            // The delete item takes its label and icon from helpers given the
                            // workflow, unlike the plain MenuRow entries.
                            DropdownMenuItem(
                                text = { WorkflowListItemDeleteLabel(workflow)() },
                                leadingIcon = { WorkflowListItemDeleteIcon(workflow)() },
                                onClick = act(onDelete),
                            )
                        }
                    }
                },
                content = { Text(workflow.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            )
        }
    }
}

/**
 * A menu entry with a text label and a decorative icon, which has no content description because
 * the text already names the entry.
 */
@Composable
private fun MenuRow(label: Int, icon: androidx.compose.ui.graphics.vector.ImageVector, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(stringResource(label)) },
        leadingIcon = { Icon(icon, contentDescription = null) },
        onClick = onClick,
    )
}

/**
 * The dialogs and events of the workflow actions, shared by the library and the detail page: the import
 * steps ([WorkflowImportHost]), name and description, duplicate, export (format, then the file) and
 * delete. [onDuplicated] gets the copy's id; [onDeleted] follows a deletion.
 */
@Composable
internal fun WorkflowActionsHost(
    viewModel: WorkflowManagementViewModel,
    onImported: (String) -> Unit,
    onDuplicated: (String) -> Unit = {},
    onDeleted: () -> Unit = {},
) {
    // The same context is used for attach, export and confirmation calls, so all of them act
    // against the hosting activity.
    val context = LocalContext.current
    val state by viewModel.uiState.collectAsState()
    // Keyed on the view model, attach runs once when the host enters composition, and again only
    // if a different view model is passed.
    LaunchedEffect(viewModel) { viewModel.attach(context) }
    // CreateDocument yields null when the save dialog is cancelled; that null is passed to
    // onExportFileChosen unchanged.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        viewModel.onExportFileChosen(context, uri)
    }
    // Events that the import host does not handle itself reach onOtherEvent; the trailing lambda
    // forwards the id it is given to onImported.
    WorkflowImportHost(
        viewModel,
        onOtherEvent = { event ->
            when (event) {
                is WorkflowManagementEvent.LaunchExportFilePicker -> exportLauncher.launch(event.suggestedFilename)
                is WorkflowManagementEvent.DuplicateCreated -> onDuplicated(event.workflowId)
                // Any other event is ignored here, so a caller sees only duplicate and delete
                // results.
                WorkflowManagementEvent.WorkflowDeleted -> onDeleted()
                else -> Unit
            }
        },
    ) { onImported(it) }

    // The dialog is shown while the flag is set. Save is disabled while the name is blank,
    // including whitespace only, and the view model's name error is shown on the field.
    if (state.isExistingEditDialog) {
        FormDialog(
            title = stringResource(R.string.button_name_and_description),
            confirmText = stringResource(R.string.button_save),
            onConfirm = { viewModel.confirmEdit(context) },
            onDismiss = viewModel::dismissEditDialog,
            confirmEnabled = state.editNewName.isNotBlank(),
        ) {
            DialogTextField(state.editNewName, viewModel::onEditNameChange, stringResource(R.string.label_workflow_name), error = state.editNameError)
            DialogTextField(
                state.editNewDescription, viewModel::onEditDescriptionChange, stringResource(R.string.label_workflow_description),
                multiline = true, optional = true,
            )
        }
    }
    // This mirrors the edit dialog, but confirming creates a copy; its id then reaches
    // onDuplicated through the DuplicateCreated event.
    if (state.showDuplicateDialog) {
        FormDialog(
            title = stringResource(R.string.title_duplicate_workflow),
            confirmText = stringResource(R.string.workflow_menu_duplicate),
            onConfirm = { viewModel.confirmDuplicate(context) },
            onDismiss = viewModel::dismissDuplicateDialog,
            confirmEnabled = state.duplicateNewName.isNotBlank(),
        ) {
            DialogTextField(state.duplicateNewName, viewModel::onDuplicateNameChange, stringResource(R.string.label_workflow_name), error = state.duplicateNameError)
            DialogTextField(
                state.duplicateNewDescription, viewModel::onDuplicateDescriptionChange, stringResource(R.string.label_workflow_description),
                multiline = true, optional = true,
            )
        }
    }
    // The format choice is shown only while a workflow is pending and no format is set. Choosing
    // API, UI or app format sets exportFormat, which hides this dialog until the save location is
    // picked.
    state.pendingExportWorkflow?.takeIf { state.exportFormat == null }?.let { workflow ->
        ActionDialog(
            icon = Icons.Rounded.FileDownload,
            title = stringResource(R.string.title_workflow_export),
            message = workflow.name,
            actions = listOf(
                DialogAction(stringResource(R.string.button_export_api), { viewModel.onExportFormatSelected(ExportFormat.API) }),
                DialogAction(stringResource(R.string.button_export_ui), { viewModel.onExportFormatSelected(ExportFormat.UI) }),
                DialogAction(stringResource(R.string.button_export_app), { viewModel.onExportFormatSelected(ExportFormat.INTERNAL) }),
            ),
            onDismiss = viewModel::dismissExportDialog,
        )
    }
    // Confirmation is shown while a workflow is marked for deletion; a completed delete arrives as
    // WorkflowDeleted and calls onDeleted.
    state.deletingWorkflow?.let { workflow ->
        ConfirmDestructiveDialog(
            title = stringResource(R.string.title_delete_named, workflow.name),
            message = stringResource(R.string.msg_delete_workflow_device),
            confirmText = stringResource(R.string.button_delete),
            onConfirm = viewModel::confirmDelete,
            onDismiss = viewModel::dismissDeleteDialog,
        )
    }
}
