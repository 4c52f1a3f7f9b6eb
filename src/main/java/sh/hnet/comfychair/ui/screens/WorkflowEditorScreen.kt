/*
 * Draws the workflow editor from the single state flow of WorkflowEditorViewModel and hands every
 * user action back to the view model, whose new WorkflowEditorUiState then recomposes the screen.
 * The viewport offset and scale are copied into Animatables, and two effects decide through shared
 * flags whether the canvas animates or snaps to the view model's values. The zoom buttons and
 * onZoomTo set shouldAnimateZoomChange before they call the view model, so only the viewport
 * change that follows is animated. Sheets, the socket menu and dialogs appear only while their
 * state fields are set, and most of them also need a graph.
 */
package sh.hnet.comfychair.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import sh.hnet.comfychair.R
import sh.hnet.comfychair.model.CustomFields
import sh.hnet.comfychair.ui.components.EditableInput
import sh.hnet.comfychair.ui.components.NodeBrowserBottomSheet
import sh.hnet.comfychair.ui.components.NodeValuesSheetItemContent
import sh.hnet.comfychair.ui.components.NodeValuesSheetItemContentType
import sh.hnet.comfychair.ui.components.NodeValuesSheetItemKey
import sh.hnet.comfychair.ui.components.NodeValuesSheetNullKey
import sh.hnet.comfychair.ui.components.WorkflowGraphCanvas
import sh.hnet.comfychair.ui.components.dialogs.ConfirmDialog
import sh.hnet.comfychair.ui.components.dialogs.DialogTextField
import sh.hnet.comfychair.ui.components.dialogs.FormDialog
import sh.hnet.comfychair.ui.components.workflow.AllFieldsSheet
import sh.hnet.comfychair.ui.components.workflow.EditFieldDialog
import sh.hnet.comfychair.ui.components.workflow.EditorEditActions
import sh.hnet.comfychair.ui.components.workflow.EditorMode
import sh.hnet.comfychair.ui.components.workflow.EditorStatus
import sh.hnet.comfychair.ui.components.workflow.EditorToolbar
import sh.hnet.comfychair.ui.components.workflow.EditorToolbarActions
import sh.hnet.comfychair.ui.components.workflow.EditorTopRow
import sh.hnet.comfychair.ui.components.workflow.FieldMappingCard
import sh.hnet.comfychair.ui.components.workflow.MissingFieldsDialog
import sh.hnet.comfychair.ui.components.workflow.MissingNodesDialog
import sh.hnet.comfychair.ui.components.workflow.NewFieldDialog
import sh.hnet.comfychair.ui.components.workflow.NewSubgraphDialog
import sh.hnet.comfychair.ui.components.workflow.RenameInstanceDialog
import sh.hnet.comfychair.ui.components.workflow.RenameSubgraphDialog
import sh.hnet.comfychair.ui.components.workflow.WorkflowDetailsDialog
import sh.hnet.comfychair.ui.components.workflow.fieldTypeDescription
import sh.hnet.comfychair.util.ConnectionValidator
import sh.hnet.comfychair.viewmodel.WorkflowEditorViewModel
import sh.hnet.comfychair.workflow.ConnectionDirection
import sh.hnet.comfychair.workflow.EditorDialog
import sh.hnet.comfychair.workflow.InputValue
import sh.hnet.comfychair.workflow.SubgraphLevels
import sh.hnet.comfychair.workflow.Subgraphs
import sh.hnet.comfychair.workflow.WorkflowEditorUiState
import sh.hnet.comfychair.workflow.WorkflowGraph
import sh.hnet.comfychair.workflow.changedValueCount
import sh.hnet.comfychair.workflow.editableInputNames
import sh.hnet.comfychair.workflow.workflowValueOf

/**
 * The workflow editor: the graph canvas under the title row and the toolbar, with the field mapping
 * card while mapping, and the node values sheet, the node browser, the field list and the dialogs
 * the view model asks for.
 */
@Composable
fun WorkflowEditorScreen(viewModel: WorkflowEditorViewModel) {
    // The State holder itself is kept, as well as its value, so the helper effects can read the
    // state current when they run rather than a value captured at launch.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    val context = LocalContext.current
    // The resources are passed to the subgraph announcement so it can build its spoken text inside
    // the effect.
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()

    // System back goes through requestClose, the same call as the title row's back button, so the
    // view model decides what closing means.
    BackHandler { viewModel.requestClose() }

    // The canvas follows the view model's viewport: animated for zoom buttons and node focus,
    // snapped for gestures.
    val animatedOffset = remember { Animatable(uiState.offset, Offset.VectorConverter) }
    // Both Animatables are seeded only once from the state; after that, only the two effects below
    // move them.
    val animatedScale = remember { Animatable(uiState.scale) }
    // These flags are shared by the two viewport effects and are not effect keys, so setting them
    // never restarts either effect.
    val isAnimatingTransition = remember { mutableStateOf(false) }
    val shouldAnimateZoomChange = remember { mutableStateOf(false) }
    val isAnimatingZoom = remember { mutableStateOf(false) }
    // These hold the editing flag and node id seen on the last run of the effect below, so the
    // effect can compare them with the new values.
    val wasEditingRef = remember { mutableStateOf(false) }
    val previousNodeIdRef = remember { mutableStateOf<String?>(null) }
    // This runs again whenever node editing starts or stops, or when the edited node changes.
    LaunchedEffect(uiState.isEditingNode, uiState.selectedNodeForEditing?.id) {
        syncEditorTransition(wasEditingRef, previousNodeIdRef, isAnimatingTransition, animatedOffset, animatedScale, uiStateHolder)
    }
    // This runs again on every viewport change from the view model, whether it comes from
    // gestures, the zoom buttons, fit or node focus.
    LaunchedEffect(uiState.offset, uiState.scale) {
        runZoomAnimation(scope, isAnimatingTransition, shouldAnimateZoomChange, isAnimatingZoom, animatedOffset, animatedScale, uiStateHolder)
    }

    // Entering or leaving a subgraph level is announced.
    val announcedPath = remember { mutableStateOf("") }
    val announcement = remember { mutableStateOf("") }
    // The path is joined by name, so levels A then B give "A/B" and the root gives an empty key;
    // the effect runs only when that key changes.
    val levelKey = uiState.subgraphPath.joinToString("/") { it.name }
    LaunchedEffect(levelKey) { syncSubgraphAnnouncement(levelKey, resources, announcedPath, uiStateHolder, announcement) }

    // Clearing the error after the toast returns it to null, so the same message is not shown
    // again on recomposition, and a later identical error changes the key again.
    LaunchedEffect(uiState.error) {
        uiState.error?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            viewModel.clearError()
        }
    }

    val graph = uiState.graph
    // Mapping takes precedence: during a mapping session in EDIT mode, editMode is false, so the
    // edit toolbar, edit gestures and grid stay off.
    val editMode = uiState.mode == EditorMode.EDIT && !uiState.isMappingMode
    // Only callers that run animate first get an animated viewport; gesture transforms leave the
    // flag unset and snap.
    val animate = { shouldAnimateZoomChange.value = true }

    Box(Modifier.fillMaxSize()) {
        // The canvas is drawn only once a graph exists; the top row and toolbar are drawn either
        // way.
        if (graph != null) {
            val editingNode = uiState.selectedNodeForEditing
            WorkflowGraphCanvas(
                graph = graph,
                scale = animatedScale.value,
                offset = animatedOffset.value,
                onTransform = viewModel::onTransform,
                modifier = Modifier.fillMaxSize().onSizeChanged(viewModel::onViewportSize).testTag(CANVAS_TAG),
                isFieldMappingMode = uiState.isMappingMode,
                highlightedNodeIds = uiState.highlightedNodeIds,
                mappingState = uiState.mappingState,
                selectedFieldKey = uiState.selectedFieldKey,
                editingNodeId = editingNode?.id,
                nodeAttributeEdits = if (editMode) emptyMap() else uiState.nodeAttributeEdits,
                editableInputNames = editingNode?.let { editableInputNames(it, uiState.nodeDefinitionsMap[it.classType]).toSet() }.orEmpty(),
                isEditMode = editMode,
                selectedNodeIds = uiState.selectedNodeIds,
                connectionModeState = uiState.connectionModeState,
                valuePickTargets = uiState.fieldPick?.targets,
                onValuePicked = viewModel::onValuePicked,
                renderedGroups = uiState.renderedGroups,
                notes = graph.notes,
                selectedNoteIds = uiState.selectedNoteIds,
                nodeDefinitions = uiState.nodeDefinitionsMap,
                fieldNames = uiState.customFields.associate { CustomFields.PLACEHOLDER_PREFIX + it.id to it.name },
                onNodeTapped = viewModel::onNodeTapped,
                onTapOutsideNodes = viewModel::onTapOutsideNodes,
                onOutputSlotTapped = viewModel::onOutputSlotTapped,
                onInputSlotTapped = viewModel::onInputSlotTapped,
                onNoteTapped = viewModel::onNoteTapped,
                onNoteHeightsChanged = viewModel::onNoteHeightsChanged,
                onOutputSlotLongPressed = if (editMode) viewModel::onSocketLongPressed else null,
                onInputSlotLongPressed = if (editMode || uiState.isMappingMode) viewModel::onSocketLongPressed else null,
                showGrid = editMode && uiState.isManualPlacementEnabled,
                isManualPlacementEnabled = uiState.isManualPlacementEnabled,
                draggingNodeId = uiState.draggingNodeId,
                dragOffset = uiState.dragOffset,
                onNodeDragStart = viewModel::onNodeDragStart,
                onNodeDrag = viewModel::onNodeDrag,
                onNodeDragEnd = viewModel::onDragEnd,
                onNodeDragCancel = viewModel::onDragCancel,
                justDroppedNodeId = uiState.justDroppedNodeId,
                onJustDroppedNodeRendered = viewModel::onDropRendered,
                draggingNoteId = uiState.draggingNoteId,
                onNoteDragStart = viewModel::onNoteDragStart,
                onNoteDragEnd = viewModel::onDragEnd,
                justDroppedNoteId = uiState.justDroppedNoteId,
                onJustDroppedNoteRendered = viewModel::onDropRendered,
                onZoomTo = { scale, offset -> animate(); viewModel.onTransform(scale, offset) },
                onOpenSubgraph = viewModel::openSubgraph,
                levelBypassed = uiState.levelBypassed,
            )
        }

        // The title row and the mapping card are stacked at the top, below the status bar.
        Column(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // Structure editing is offered from here only outside edit mode, not for imports, and
            // only when an editingWorkflowId exists; otherwise the callback is null. The selection
            // count is shown only in edit mode.
            EditorTopRow(
                workflowName = uiState.workflowName,
                status = statusOf(uiState, graph),
                onBack = viewModel::requestClose,
                onCancelConnection = viewModel::cancelConnection,
                onEditStructure = if (uiState.mode != EditorMode.EDIT && !uiState.isImport && uiState.editingWorkflowId != null) {
                    viewModel::enterEditMode
                } else {
                    null
                },
                selectedCount = if (editMode) uiState.selectedNodeIds.size + uiState.selectedNoteIds.size else 0,
                onClearSelection = viewModel::clearSelection,
                path = uiState.subgraphPath,
                onPickLevel = viewModel::goToLevel,
            )
            val mapping = uiState.mappingState
            // The mapping card needs both the mapping flag and a mapping state; if either is
            // missing, no card is shown.
            if (uiState.isMappingMode && mapping != null) {
                Spacer(Modifier.height(8.dp))
                FieldMappingCard(
                    fields = mapping.fieldMappings,
                    currentKey = uiState.selectedFieldKey,
                    onSelectField = viewModel::selectField,
                    onAllFields = { viewModel.showAllFields(true) },
                    pick = uiState.fieldPick,
                    onCancelPick = viewModel::cancelPick,
                )
            }
        }

        // The zoom factors 1.25 and 0.8 are reciprocal (1.25 × 0.8 = 1), so zooming in once and
        // out once returns to the same scale. Edit actions exist only in edit mode with a graph,
        // and finish mapping only in mapping mode.
        EditorToolbar(
            zoom = EditorToolbarActions(
                scale = uiState.scale,
                onZoomIn = { animate(); viewModel.zoomBy(1.25f) },
                onZoomOut = { animate(); viewModel.zoomBy(0.8f) },
                onZoom100 = { animate(); viewModel.zoom100() },
                onFit = { animate(); viewModel.fit() },
            ),
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 16.dp),
            edit = if (editMode && graph != null) editActions(viewModel, uiState, graph) { viewModel.save(context) } else null,
            onFinishMapping = if (uiState.isMappingMode) viewModel::confirmMapping else null,
            canFinishMapping = uiState.canConfirmMapping,
        )

        // The socket menu needs both an open socket and a graph.
        uiState.socketMenu?.let { slot -> if (graph != null) SocketMenu(viewModel, uiState, graph, slot) }

        // Spoken only: the subgraph level entered or left.
        Box(Modifier.semantics {
            // A polite live region lets accessibility services read the changed description
            // without interrupting current speech.
            liveRegion = LiveRegionMode.Polite
            contentDescription = announcement.value
        })
    }

    val editingNode = uiState.selectedNodeForEditing
    // The node values sheet is composed outside the box, and only while editing with a selected
    // node.
    if (uiState.isEditingNode && editingNode != null) NodeValuesSheet(viewModel, uiState, editingNode.id)

    if (uiState.showNodeBrowser) {
        // With partial expansion skipped, the browser sheet opens straight to full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Opened from a socket, the browser offers the types that link to it.
        val from = uiState.nodeBrowserSlot
        // When the browser was not opened from a socket, from is null, the slot index falls back
        // to -1, getOrNull returns null, and both filters stay unset.
        val node = graph?.nodes?.firstOrNull { it.id == from?.nodeId }
        // The output filter applies only when the browser was opened from an output slot.
        val output = node?.outputs?.getOrNull(from?.slotIndex ?: -1)?.takeIf { from?.isOutput == true }
        // The input filter applies only when it was opened from an input slot and a graph exists.
        val input = from?.takeIf { !it.isOutput && graph != null }
        NodeBrowserBottomSheet(
            nodeTypesByCategory = remember { viewModel.nodeTypesByCategory() },
            sheetState = sheetState,
            onNodeTypeSelected = { definition ->
                scope.launch {
                    // The sheet is hidden before addNode runs, in the same coroutine, using the
                    // helper that matches how the browser was opened.
                    if (from != null) hideCompatibleBrowserSheet(sheetState) else hideNodeBrowserSheet(sheetState)
                    viewModel.addNode(definition, from)
                }
            },
            onDismiss = viewModel::hideNodeBrowser,
            filterToOutputType = output?.type,
            filterToInputType = input?.let { viewModel.inputTypeOf(graph!!, it) },
            filterToOutputOptions = output?.options,
            filterToInputList = input?.let { ConnectionValidator.linkableList(uiState.nodeDefinitionsMap[node?.classType], it.slotName) },
            fromSubgraphInput = output != null && SubgraphLevels.isPortNode(node!!),
        )
    }

    val mapping = uiState.mappingState
    // The field list needs the mapping state and the graph, because target labels come from node
    // titles.
    if (uiState.showAllFields && mapping != null && graph != null) {
        AllFieldsSheet(
            fields = mapping.fieldMappings,
            onSelectField = viewModel::selectField,
            onClearField = viewModel::clearField,
            onClearAll = viewModel::clearAllFields,
            onDismiss = { viewModel.showAllFields(false) },
            customFields = uiState.customFields,
            targetLabel = { target -> "${graph.titleOf(target.nodeId)} – ${Subgraphs.displayName(target.input)}" },
            onEditCustomField = { viewModel.openDialog(EditorDialog.EditField(it)) },
            onAddField = viewModel::startFieldPick,
        )
    }

    // Each missing-items dialog is shown from its own flag and dismissed through its own view
    // model call.
    if (uiState.showMissingNodesDialog) MissingNodesDialog(uiState.missingClassTypes, viewModel::dismissMissingNodesDialog)
    if (uiState.showMissingFieldsDialog) {
        MissingFieldsDialog(uiState.missingRequiredFields, uiState.workflowType, viewModel::dismissMissingFieldsDialog)
    }
    // The dialogs need a graph, because most of them look up nodes, groups or notes in it.
    if (graph != null) EditorDialogs(viewModel, uiState, graph)
}

/** Test tag of the graph canvas. */
const val CANVAS_TAG = "workflow_canvas"

/**
 * This returns the title of the first node with the id, or the id itself when no node matches.
 */
private fun WorkflowGraph.titleOf(nodeId: String) = nodes.firstOrNull { it.id == nodeId }?.title ?: nodeId

/** What the title pill shows for the editor's state. */
private fun statusOf(state: WorkflowEditorUiState, graph: WorkflowGraph?): EditorStatus {
    // Checks run in priority order: connecting, then mapping, then editing, then node values, then
    // the plain graph. The slot type falls back from shownType to the source slot's data type,
    // then to "*". An input name is given only when the connection starts at an input slot, and
    // noTargets is set when no slot can accept it.
    val connection = state.connectionModeState
    return when {
        connection != null -> EditorStatus.Connecting(
            slotType = connection.shownType ?: connection.sourceSlot.dataType ?: "*",
            fromOutput = connection.direction == ConnectionDirection.OUTPUT_TO_INPUT,
            inputName = connection.sourceSlot.slotName.takeIf { !connection.sourceSlot.isOutput }?.let(Subgraphs::displayName),
            noTargets = connection.validTargetSlots.isEmpty(),
        )
        state.isMappingMode -> EditorStatus.Mapping(state.isImport)
        state.mode == EditorMode.EDIT -> EditorStatus.Editing(state.hasUnsavedChanges, state.isManualPlacementEnabled)
        // Node values mode without a graph falls through to the plain graph status, because
        // counting changes needs the graph.
        state.mode == EditorMode.NODE_VALUES && graph != null ->
            EditorStatus.NodeValues(changedValueCount(graph, state.nodeDefinitionsMap, state.nodeAttributeEdits))
        else -> EditorStatus.Graph
    }
}

/** The toolbar's actions on the structure and the selection. */
private fun editActions(
    viewModel: WorkflowEditorViewModel,
    state: WorkflowEditorUiState,
    graph: WorkflowGraph,
    onSave: () -> Unit,
): EditorEditActions {
    // node is set only for exactly one selected node with no notes selected, and note only for
    // exactly one note with no nodes; selecting one node and one note therefore offers neither
    // rename nor note editing.
    val groups = viewModel.selectedGroups(state)
    val node = state.selectedNodeIds.singleOrNull()?.takeIf { state.selectedNoteIds.isEmpty() }
    val note = state.selectedNoteIds.singleOrNull()?.takeIf { state.selectedNodeIds.isEmpty() }
    // Unpacking is offered only when that single node is a subgraph instance.
    val instance = node?.let { id -> graph.nodes.firstOrNull { it.id == id && it.isSubgraphInstance } }
    // Group renaming needs exactly one selected group, making a subgraph needs at least one node,
    // and renaming the open subgraph needs a nested level.
    return EditorEditActions(
        selectedNodes = state.selectedNodeIds.size,
        selectedItems = state.selectedNodeIds.size + state.selectedNoteIds.size,
        canUngroup = groups.isNotEmpty(),
        placement = state.isManualPlacementEnabled,
        onAddNode = viewModel::showNodeBrowser,
        onAddNote = { viewModel.openDialog(EditorDialog.Note(null)) },
        onCleanUp = viewModel::cleanUp,
        onTogglePlacement = viewModel::togglePlacement,
        onDuplicate = viewModel::duplicateSelection,
        onBypass = viewModel::toggleBypass,
        onGroup = viewModel::groupSelection,
        onUngroup = viewModel::ungroupSelection,
        onDelete = viewModel::deleteSelection,
        onRenameNode = node?.let { { viewModel.openDialog(EditorDialog.RenameNode(it)) } },
        onEditNote = note?.let { { viewModel.openDialog(EditorDialog.Note(it)) } },
        onRenameGroup = groups.singleOrNull()?.let { { viewModel.openDialog(EditorDialog.RenameGroup(it.id)) } },
        onMakeSubgraph = if (state.selectedNodeIds.isNotEmpty()) viewModel::requestMakeSubgraph else null,
        onUnpackSubgraph = instance?.let { viewModel::unpackSubgraph },
        onRenameThisSubgraph = if (state.subgraphPath.isNotEmpty()) ({ viewModel.openDialog(EditorDialog.RenameSubgraph) }) else null,
        onSave = onSave,
    )
}

/**
 * The values of the node being edited: node values of this workflow, or, while editing the
 * structure, the node's own values.
 */
@Composable
private fun NodeValuesSheet(viewModel: WorkflowEditorViewModel, state: WorkflowEditorUiState, nodeId: String) {
    // If the node has left the graph, for example after a deletion, nothing is drawn.
    val context = LocalContext.current
    val node = state.graph?.nodes?.firstOrNull { it.id == nodeId } ?: return
    val definition = state.nodeDefinitionsMap[node.classType]
    // In EDIT mode, pending node value edits are ignored, so each input shows the node's own
    // value.
    val edits = if (state.mode == EditorMode.EDIT) emptyMap() else state.nodeAttributeEdits[node.id].orEmpty()
    val items = editableInputNames(node, definition).map { name ->
        val inputDefinition = definition?.inputs?.firstOrNull { it.name == name }
        val original = workflowValueOf(node, inputDefinition, name)
        // The shown value is the pending edit, or the workflow value if none exists; the original
        // is kept beside it as well.
        EditableInput(name, inputDefinition, edits[name] ?: original, original)
    }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The dismiss collector reads the latest editing flag through this holder without restarting
    // the effect.
    val editing = rememberUpdatedState(state.isEditingNode)
    // Keyed on the sheet state, the collector starts once per sheet instance.
    LaunchedEffect(sheetState) {
        // The first value is the sheet still hidden before it opens.
        snapshotFlow { sheetState.currentValue }.drop(1).collect(SheetDismissCollector(viewModel, editing))
    }
    // Item content is rebuilt only when the list of items changes.
    val content = remember(items) { NodeValuesSheetItemContent(items, viewModel::onNodeValueChange, viewModel::onResetNodeValue, context) }
    ModalBottomSheet(onDismissRequest = viewModel::dismissNodeEditor, sheetState = sheetState) {
        Text(
            node.title,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        LazyColumn(
            modifier = Modifier.navigationBarsPadding(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // Items are keyed by input name, so rows keep their state when values change.
            items(
                items.size,
                key = NodeValuesSheetItemKey({ it.name }, items),
                contentType = NodeValuesSheetItemContentType(NodeValuesSheetNullKey, items),
            ) { index -> with(content) { Item(index) } }
        }
    }
}

/** The dialog the view model asks for. */
@Composable
private fun EditorDialogs(viewModel: WorkflowEditorViewModel, state: WorkflowEditorUiState, graph: WorkflowGraph) {
    val context = LocalContext.current
    // With no dialog requested, nothing is drawn; a branch whose node, group, field or level no
    // longer exists also draws nothing.
    when (val dialog = state.dialog) {
        null -> Unit
        is EditorDialog.RenameNode -> {
            val node = graph.nodes.firstOrNull { it.id == dialog.nodeId } ?: return
            // For a subgraph instance, uses counts every node of the same class type, so three
            // instances of one subgraph give 3; ordinary nodes give 0.
            val uses = if (node.isSubgraphInstance) graph.nodes.count { it.classType == node.classType } else 0
            RenameInstanceDialog(node.title, uses, { name, all -> viewModel.renameNode(node.id, name, all) }, viewModel::dismissDialog)
        }
        is EditorDialog.RenameGroup -> {
            val group = graph.groups.firstOrNull { it.id == dialog.groupId } ?: return
            // The text state is keyed on the dialog, so opening the dialog for another group
            // starts again from that group's title.
            var title by remember(dialog) { mutableStateOf(group.title) }
            FormDialog(
                title = stringResource(R.string.title_workflow_editor_rename_group),
                confirmText = stringResource(R.string.button_rename),
                onConfirm = { viewModel.renameGroup(group.id, title.trim()) },
                onDismiss = viewModel::dismissDialog,
                confirmEnabled = title.isNotBlank(),
            ) {
                DialogTextField(title, { title = it }, stringResource(R.string.label_workflow_editor_rename_group))
            }
        }
        is EditorDialog.Note -> {
            // A null noteId or an unknown id makes this an add dialog with empty fields.
            val note = graph.notes.firstOrNull { it.id == dialog.noteId }
            var title by remember(dialog) { mutableStateOf(note?.title.orEmpty()) }
            var content by remember(dialog) { mutableStateOf(note?.content.orEmpty()) }
            FormDialog(
                title = stringResource(if (note == null) R.string.workflow_editor_add_note else R.string.workflow_editor_edit_note_content),
                confirmText = stringResource(R.string.button_save),
                onConfirm = { viewModel.saveNote(note?.id, title.trim(), content) },
                onDismiss = viewModel::dismissDialog,
            ) {
                DialogTextField(title, { title = it }, stringResource(R.string.label_workflow_editor_rename_note))
                DialogTextField(content, { content = it }, stringResource(R.string.label_workflow_editor_note_content), multiline = true)
            }
        }
        is EditorDialog.NewSubgraph ->
            NewSubgraphDialog(dialog.nodes, dialog.inputs, dialog.outputs, viewModel::makeSubgraph, viewModel::dismissDialog)
        EditorDialog.RenameSubgraph -> {
            // Renaming the open subgraph needs a nested level; at the root there is nothing to
            // rename.
            val level = state.subgraphPath.lastOrNull() ?: return
            RenameSubgraphDialog(level.name, level.usedCount, viewModel::renameOpenSubgraph, viewModel::dismissDialog)
        }
        EditorDialog.SaveDetails -> {
            // These values are remembered without a key, so they last only while this branch stays
            // composed. The description always starts empty.
            var name by remember { mutableStateOf(state.workflowName) }
            var description by remember { mutableStateOf("") }
            var type by remember { mutableStateOf(state.workflowType) }
            WorkflowDetailsDialog(
                titleRes = R.string.title_save_workflow,
                confirmLabelRes = R.string.button_save,
                selectedType = type,
                onTypeSelected = { type = it },
                name = name,
                onNameChange = { name = it },
                nameError = null,
                description = description,
                onDescriptionChange = { description = it },
                isValidating = state.isSaving,
                onConfirm = { type?.let { viewModel.confirmSaveDetails(context, name.trim(), description.trim(), it) } },
                onDismiss = viewModel::dismissDialog,
            )
        }
        is EditorDialog.Discard -> ConfirmDialog(
            title = stringResource(R.string.title_discard_changes),
            message = stringResource(R.string.msg_workflow_editor_discard),
            confirmText = stringResource(R.string.button_discard),
            onConfirm = { viewModel.discard(dialog.action) },
            onDismiss = viewModel::dismissDialog,
            isDestructive = true,
        )
        is EditorDialog.NewField -> {
            val node = graph.nodes.firstOrNull { it.id == dialog.target.nodeId } ?: return
            val definition = state.nodeDefinitionsMap[node.classType]?.inputs?.firstOrNull { it.name == dialog.target.slotName }
            // The field type comes from the input definition and the current literal value; when
            // no type results, no dialog is shown.
            val type = viewModel.fieldTypeOf(definition, (node.inputs[dialog.target.slotName] as? InputValue.Literal)?.value) ?: return
            NewFieldDialog(
                inputName = Subgraphs.displayName(dialog.target.slotName),
                nodeTitle = node.title,
                typeDescription = fieldTypeDescription(type, definition?.min, definition?.max),
                isTaken = { name -> state.customFields.any { it.name.equals(name.trim(), ignoreCase = true) } },
                onAdd = { viewModel.addCustomField(dialog.target, it) },
                onDismiss = viewModel::dismissDialog,
            )
        }
        is EditorDialog.EditField -> {
            val field = state.customFields.firstOrNull { it.id == dialog.fieldId } ?: return
            EditFieldDialog(
                field = field,
                typeDescription = fieldTypeDescription(field.type, null, null),
                targetLines = field.targets.map { it to (graph.titleOf(it.nodeId) to Subgraphs.displayName(it.input)) },
                isTaken = { name -> state.customFields.any { it.id != field.id && it.name.equals(name.trim(), ignoreCase = true) } },
                onSave = { name, targets -> viewModel.updateCustomField(field.id, name, targets) },
                onDelete = { viewModel.deleteCustomField(field.id) },
                onDismiss = viewModel::dismissDialog,
            )
        }
    }
}
