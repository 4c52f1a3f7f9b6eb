/*
 * Defines the state the workflow editor screen renders and the dialogs it can show over the
 * canvas. The state is one data class of vals with defaults: a fresh state starts in graph mode at
 * scale 1 with no graph, and every change is a copy. Only one dialog can be open at a time,
 * because dialog is a single nullable field. Mapping mode is a flag layered over mode and resolved
 * by editorMode, so leaving mapping returns to the earlier mode unchanged. Selection, dragging and
 * drop markers use node ids as strings and note ids as ints, matching the graph's own types.
 */
package sh.hnet.comfychair.workflow

import androidx.compose.ui.geometry.Offset
import sh.hnet.comfychair.WorkflowType
import sh.hnet.comfychair.model.CustomField
import sh.hnet.comfychair.ui.components.workflow.EditorMode

/** A dialog the workflow editor shows over the canvas. */
sealed interface EditorDialog {
    /**
     * Keeps only the node's id, not a copy of the node.
     */
    data class RenameNode(val nodeId: String) : EditorDialog
    /**
     * Groups are keyed by Int ids, unlike nodes.
     */
    data class RenameGroup(val groupId: Int) : EditorDialog
    /** A new note when [noteId] is null. */
    data class Note(val noteId: Int?) : EditorDialog
    /**
     * Carries three counts, of nodes, inputs and outputs, worked out before the dialog opens.
     */
    data class NewSubgraph(val nodes: Int, val inputs: Int, val outputs: Int) : EditorDialog
    /**
     * Needs no payload; as a data object every use is the same instance.
     */
    data object RenameSubgraph : EditorDialog
    /** Name, type and description of a workflow created from scratch. */
    data object SaveDetails : EditorDialog
    /**
     * Carries the DiscardAction the discard prompt is about.
     */
    data class Discard(val action: DiscardAction) : EditorDialog
    /** A new custom field on the picked input. */
    data class NewField(val target: SlotPosition) : EditorDialog
    /**
     * Refers to an existing custom field by its string id, whereas NewField points at a socket.
     */
    data class EditField(val fieldId: String) : EditorDialog
}

/**
 * Everything the workflow editor shows: the graph of the level being edited, the viewport, the
 * mode (graph view, node values, structure editing) with its selection and connection, the node
 * value edits, the save checks and their dialogs, and the field mapping.
 */
data class WorkflowEditorUiState(
    val graph: WorkflowGraph? = null,
    val mode: EditorMode = EditorMode.GRAPH,
    val nodeDefinitionsMap: Map<String, NodeTypeDefinition> = emptyMap(),
    val renderedGroups: List<RenderedGroup> = emptyList(),
    val offset: Offset = Offset.Zero,
    val scale: Float = 1f,
    val subgraphPath: List<SubgraphLevelInfo> = emptyList(),
    val levelBypassed: Boolean = false,
    val workflowName: String = "",
    val originalWorkflowName: String = "",
    val originalWorkflowDescription: String = "",
    val workflowType: WorkflowType? = null,
    val editingWorkflowId: String? = null,
    /** The editor maps the fields of a workflow being imported, and returns them. */
    val isImport: Boolean = false,
    val error: String? = null,
    val isEditingNode: Boolean = false,
    val selectedNodeForEditing: WorkflowNode? = null,
    /** Node values edited in node values mode: node id to input name to value. */
    val nodeAttributeEdits: Map<String, Map<String, Any>> = emptyMap(),
    val isSelectionMode: Boolean = false,
    val selectedNodeIds: Set<String> = emptySet(),
    val selectedNoteIds: Set<Int> = emptySet(),
    val selectedConnectionIds: Set<String> = emptySet(),
    val showNodeMenu: Boolean = false,
    val connectionModeState: ConnectionModeState? = null,
    val hasUnsavedChanges: Boolean = false,
    val isManualPlacementEnabled: Boolean = false,
    val draggingNodeId: String? = null,
    val draggingNoteId: Int? = null,
    val dragOffset: Offset = Offset.Zero,
    val justDroppedNodeId: String? = null,
    val justDroppedNoteId: Int? = null,
    val showNodeBrowser: Boolean = false,
    /** The socket the node browser was opened from; it offers the types that link to it. */
    val nodeBrowserSlot: SlotPosition? = null,
    /** The socket whose menu is open. */
    val socketMenu: SlotPosition? = null,
    val dialog: EditorDialog? = null,
    val isSaving: Boolean = false,
    val showMissingNodesDialog: Boolean = false,
    val missingClassTypes: List<String> = emptyList(),
    val showMissingFieldsDialog: Boolean = false,
    val missingRequiredFields: List<String> = emptyList(),
    val isMappingMode: Boolean = false,
    val mappingState: WorkflowMappingState? = null,
    val highlightedNodeIds: Set<String> = emptySet(),
    val canConfirmMapping: Boolean = false,
    val selectedFieldKey: String? = null,
    val showAllFields: Boolean = false,
    val customFields: List<CustomField> = emptyList(),
    val fieldPick: FieldPick? = null,
) {
    /** The mode shown: mapping wins over the mode it was entered from. */
    val editorMode: EditorMode get() = if (isMappingMode) EditorMode.MAPPING else mode
}
