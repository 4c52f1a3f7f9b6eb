/*
 * Drives the workflow editor screen from one state object: each action reads _uiState, builds a
 * changed copy and puts it back, while one-shot results go out on _events. A structural edit
 * passes from commit through serializer.serialize and showLevel to
 * WorkflowGraphPreparation.prepare and show, so serializer.base holds the JSON of the level on
 * screen. Open subgraph levels form a stack in levels: entering one serializes the current level
 * as its parent, and leaving writes the inner level back into that parent. load or loadForMapping
 * must come first, and only the first call counts. Saving returns to the top level, runs the node
 * and field checks, then confirmMapping stores the result.
 */
package sh.hnet.comfychair.viewmodel

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.WorkflowType
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.model.CustomField
import sh.hnet.comfychair.model.CustomFields
import sh.hnet.comfychair.model.FieldTarget
import sh.hnet.comfychair.model.FieldValueType
import sh.hnet.comfychair.model.WorkflowValues
import sh.hnet.comfychair.storage.WorkflowValuesStorage
import sh.hnet.comfychair.ui.components.workflow.EditorMode
import sh.hnet.comfychair.util.ConnectionValidator
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.FieldMappingAnalyzer
import sh.hnet.comfychair.util.GraphMutationUtils
import sh.hnet.comfychair.workflow.ConnectionDirection
import sh.hnet.comfychair.workflow.ConnectionModeState
import sh.hnet.comfychair.workflow.DiscardAction
import sh.hnet.comfychair.workflow.EditorDialog
import sh.hnet.comfychair.workflow.FieldPick
import sh.hnet.comfychair.workflow.InputValue
import sh.hnet.comfychair.workflow.NodeTypeDefinition
import sh.hnet.comfychair.workflow.NodeTypeRegistry
import sh.hnet.comfychair.workflow.SlotPosition
import sh.hnet.comfychair.workflow.SubgraphEditing
import sh.hnet.comfychair.workflow.SubgraphLevelInfo
import sh.hnet.comfychair.workflow.SubgraphLevels
import sh.hnet.comfychair.workflow.TemplateKeyRegistry
import sh.hnet.comfychair.workflow.WorkflowEdge
import sh.hnet.comfychair.workflow.WorkflowEditorUiState
import sh.hnet.comfychair.workflow.WorkflowGraph
import sh.hnet.comfychair.workflow.WorkflowGraphPreparation
import sh.hnet.comfychair.workflow.WorkflowGroup
import sh.hnet.comfychair.workflow.WorkflowLayoutEngine
import sh.hnet.comfychair.workflow.WorkflowMappingState
import sh.hnet.comfychair.workflow.WorkflowNode
import sh.hnet.comfychair.workflow.WorkflowNote
import sh.hnet.comfychair.workflow.WorkflowParser
import sh.hnet.comfychair.workflow.editableInputNames
import sh.hnet.comfychair.workflow.effectiveDefault
import sh.hnet.comfychair.workflow.isWidget
import sh.hnet.comfychair.workflow.nodeCategoryOf
import sh.hnet.comfychair.workflow.workflowValueOf

/** Marker prefix for match-type connections. */
private const val MATCH_TYPE_PREFIX = "COMFY_MATCHTYPE"

/** Input types that hold plain values. */
private val VALUE_INPUT_TYPES = setOf("INT", "FLOAT", "STRING", "BOOLEAN")

/**
 * The workflow editor: shows a workflow's graph (pan, zoom, subgraph levels), edits its node values
 * for the current server, edits its structure (nodes, links, notes, groups, subgraphs, placement),
 * saves it through the field mapping, and maps an imported workflow's fields.
 *
 * Every structural change writes the level back to the app's format ([serializer]) and prepares it
 * again, so the JSON stays the one source of the graph drawn.
 */
class WorkflowEditorViewModel : ViewModel() {

    // Internal rather than private so that proceedWithSaveValidation, an extension in this
    // package, can write it. Each change replaces the whole state with a modified copy.
    internal val _uiState = MutableStateFlow(WorkflowEditorUiState())
    val uiState: StateFlow<WorkflowEditorUiState> = _uiState.asStateFlow()

    // Carries one-shot events for the screen, such as a cancelled editor or a confirmed mapping.
    // With no replay, an event emitted while nothing collects is dropped; with a collector, up to
    // four events can wait before emit suspends.
    internal val _events = MutableSharedFlow<WorkflowEditorEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<WorkflowEditorEvent> = _events

    /** Writes the level being edited back into the app's format. */
    val serializer = WorkflowGraphSerializer()

    /** What a save confirms once the field mapping is done. */
    internal var pendingSaveData: PendingSaveData? = null

    // Created by proceedWithSaveValidation once the node and field checks pass, read by
    // confirmMapping, and cleared by cancelMapping or a successful save. graph is the top-level
    // graph as it stood when saving began.
    data class PendingSaveData(
        val name: String,
        val description: String,
        val type: WorkflowType,
        val graph: WorkflowGraph,
    )

    /** One open subgraph level: its definition, the values its boundary replaced, and the level above. */
    private class Level(
        val definitionId: String,
        val kept: Map<Pair<String, String>, Any>,
        val parent: JSONObject,
        val bypassed: Boolean,
    )

    // Stack of open subgraph levels. Empty means the workflow's top level is on screen, and the
    // last entry belongs to the level shown. Each entry's parent is the JSON that goToLevel writes
    // that level back into.
    private val levels = ArrayList<Level>()
    // Besides giving access to string resources, a non-null value marks the editor as opened.
    // After the first call, load and loadForMapping return at once, even when that first call
    // could not find the workflow.
    private var appContext: Context? = null
    // The JSON first opened. Discarding with EXIT_EDIT_MODE opens it again, which throws away
    // every structure edit and every open subgraph level.
    private var originalJson: String? = null
    // The mode load was called with. requestClose uses it to decide whether leaving edit mode
    // returns to the graph view or closes the editor.
    private var startMode = EditorMode.GRAPH
    // Canvas size in pixels. It stays IntSize.Zero until onViewportSize is called, and fit does
    // nothing while it is zero.
    private var viewport = IntSize.Zero
    // Whether the level on screen has been framed yet. Opening or leaving a subgraph level resets
    // it, so the next level shown is framed once both a graph and a viewport exist.
    private var fitted = false
    // Every id generateUniqueNodeId has returned. Ids handed out but not yet in the graph, such as
    // several made during one duplicate or unpack, are therefore never returned twice.
    private val issuedIds = HashSet<String>()
    // Pan offset and scale from before the node sheet opened; dismissNodeEditor restores them and
    // clears this.
    private var viewBeforeNode: Pair<Offset, Float>? = null

    // Read from ConnectionManager on every access, so it follows whatever definitions the current
    // connection holds rather than a copy taken when the ViewModel was created.
    private val registry: NodeTypeRegistry get() = ConnectionManager.nodeTypeRegistry

    init {
        // A definition list arriving later (first connection, server data reloaded) refreshes the graph.
        viewModelScope.launch { ModelLoadedFlow(ConnectionManager.modelCache).collect(ModelLoadedCollector(this@WorkflowEditorViewModel)) }
    }

    // --- Opening ---

    /**
     * Opens a stored workflow in [mode] (graph view or structure editing), or an empty new workflow in
     * structure editing when [workflowId] is null.
     */
    fun load(context: Context, workflowId: String?, mode: EditorMode) {
        if (appContext != null) return
        appContext = context.applicationContext
        WorkflowManager.ensureInitialized(context)
        startMode = mode
        // A new workflow starts from an empty nodes object and always in EDIT mode, whatever mode
        // was passed. startMode still keeps the passed value, so a new workflow opened with GRAPH
        // returns to a graph view when edit mode is left, instead of closing.
        if (workflowId == null) {
            open("""{"nodes":{}}""")
            _uiState.value = _uiState.value.copy(mode = EditorMode.EDIT)
            return
        }
        val workflow = WorkflowManager.getWorkflowById(workflowId)
        // An unknown id sets only the error text. The graph stays null, so most actions below
        // return early.
        if (workflow == null) {
            _uiState.value = _uiState.value.copy(error = context.getString(R.string.workflow_editor_error_loading))
            return
        }
        open(workflow.jsonContent)
        _uiState.value = _uiState.value.copy(
            mode = mode,
            workflowName = workflow.name,
            originalWorkflowName = workflow.name,
            originalWorkflowDescription = workflow.description,
            workflowType = workflow.type,
            editingWorkflowId = workflow.id,
            customFields = workflow.customFields,
            nodeAttributeEdits = loadNodeEdits(context, workflow.id),
        )
    }

    /** Opens an imported workflow to map its fields; the result goes back to the import. */
    fun loadForMapping(context: Context, json: String, name: String, description: String, mappingState: WorkflowMappingState) {
        if (appContext != null) return
        appContext = context.applicationContext
        // Unlike load, this sets no mode. The mapping flag and the import flag decide how taps and
        // closing behave.
        open(json)
        // highlightedNodeIds and canConfirmMapping are derived from mappingState the same way
        // setMapping derives them later. Custom fields are read from the imported JSON itself.
        _uiState.value = _uiState.value.copy(
            workflowName = name,
            originalWorkflowName = name,
            originalWorkflowDescription = description,
            isImport = true,
            isMappingMode = true,
            mappingState = mappingState,
            highlightedNodeIds = calculateHighlightedNodes(mappingState),
            canConfirmMapping = mappingState.allRequiredFieldsMapped,
            customFields = CustomFields.fieldsOf(json),
        )
    }

    private fun open(json: String) {
        originalJson = json
        // Unparsable text leaves the serializer an empty level holding an empty nodes object,
        // while prepare below still receives the raw text.
        val root = runCatching { JSONObject(json) }.getOrElse { JSONObject().put("nodes", JSONObject()) }
        // Every later commit is written onto this root, so it must be set before anything is
        // edited.
        serializer.base = root
        show(WorkflowGraphPreparation.prepare(json, registry))
    }

    /** Puts a prepared level graph on screen with its definitions and group frames. */
    private fun show(graph: WorkflowGraph, changed: Boolean = false) {
        val state = _uiState.value
        // Ids in the new graph, used to drop selected nodes that a change removed. Selected notes
        // are filtered the same way by id.
        val ids = graph.nodes.mapTo(HashSet()) { it.id }
        _uiState.value = state.copy(
            graph = graph,
            nodeDefinitionsMap = buildNodeDefinitionsMap(graph),
            renderedGroups = WorkflowLayoutEngine().calculateRenderedGroups(graph.groups, graph.nodes, graph.notes),
            selectedNodeIds = state.selectedNodeIds.filterTo(HashSet()) { it in ids },
            selectedNoteIds = state.selectedNoteIds.filterTo(HashSet()) { id -> graph.notes.any { it.id == id } },
            hasUnsavedChanges = state.hasUnsavedChanges || changed,
        )
        // Frames the first graph shown after the viewport size is known; onViewportSize covers the
        // case where the graph arrives first.
        if (!fitted && viewport != IntSize.Zero) fit()
    }

    /** Writes [graph] into the level's JSON and shows it prepared again. */
    private fun commit(graph: WorkflowGraph) = showLevel(serializer.serialize(graph), changed = true)

    /** Makes [json] the level being edited and shows it prepared. */
    private fun showLevel(json: JSONObject, changed: Boolean = false) {
        // Setting base before preparing keeps the serializer and the drawn graph on the same
        // level. prepare reads the JSON text, so the graph on screen is always rebuilt from it.
        serializer.base = json
        show(WorkflowGraphPreparation.prepare(json.toString(), registry), changed)
    }

    /** The definitions of the graph's node types, the level's own (subgraphs, ports) included. */
    fun buildNodeDefinitionsMap(graph: WorkflowGraph): Map<String, NodeTypeDefinition> =
        WorkflowGraphPreparation.nodeDefinitions(graph, WorkflowGraphPreparation.registryFor(graph, registry))

    /** A node id no node of the level has and none handed out before; fresh on every call. */
    fun generateUniqueNodeId(): String {
        // Only ids that parse as integers count; all others are ignored. For example, nodes "3",
        // "12" and "abc" with "13" already issued give a maximum of 13, so "14" is returned. An
        // empty level with nothing issued gives "1".
        val used = (_uiState.value.graph?.nodes?.map { it.id }.orEmpty() + issuedIds).mapNotNull { it.toIntOrNull() }
        val id = ((used.maxOrNull() ?: 0) + 1).toString()
        issuedIds.add(id)
        return id
    }

    // --- Viewport ---

    fun onViewportSize(size: IntSize) {
        viewport = size
        // A graph that arrived before the viewport is framed now; fit runs on its own only until
        // fitted is set.
        if (!fitted && _uiState.value.graph != null) fit()
    }

    fun onTransform(scale: Float, offset: Offset) {
        _uiState.value = _uiState.value.copy(scale = scale, offset = offset)
    }

    fun zoomBy(factor: Float) {
        val state = _uiState.value
        val scale = (state.scale * factor).coerceIn(0.2f, 3f)
        val center = Offset(viewport.width / 2f, viewport.height / 2f)
        // Keeps the content under the viewport center still. Example: with center (500, 400),
        // offset (0, 0) and scale going from 1 to 2, the new offset is (500, 400) − (500, 400) × 2
        // = (−500, −400). Content point (500, 400) still lands at 500 × 2 − 500 = 500 on screen.
        // The scale is clamped to 0.2–3.
        onTransform(scale, center - (center - state.offset) * (scale / state.scale))
    }

    // A factor of 1 / scale brings the scale to exactly 1 (for example 0.5 × 2), keeping the
    // viewport center still.
    fun zoom100() = zoomBy(1f / _uiState.value.scale)

    /** Frames the whole level in the viewport. */
    fun fit() {
        val graph = _uiState.value.graph ?: return
        if (viewport == IntSize.Zero) return
        // Set before measuring. Once it is set, show and onViewportSize stop framing; a direct
        // call to fit still frames.
        fitted = true
        val bounds = WorkflowLayoutEngine().calculateBounds(graph)
        val margin = 96f
        // A 96-unit margin goes round the bounds on every side. The tighter of the two axis ratios
        // wins, clamped to 0.2–1.5, and a ratio that is not finite or not positive falls back to
        // 1. Example: a 1000×800 viewport and 1808×400 bounds give 1000 / 2000 = 0.5 and 800 / 592
        // ≈ 1.35, so the scale is 0.5.
        val scale = minOf(
            viewport.width / (bounds.width + 2 * margin),
            viewport.height / (bounds.height + 2 * margin),
        ).takeIf { it.isFinite() && it > 0f }?.coerceIn(0.2f, 1.5f) ?: 1f
        val center = Offset(bounds.minX + bounds.width / 2f, bounds.minY + bounds.height / 2f)
        // Puts the center of the bounds at the center of the viewport, with screen = content ×
        // scale + offset.
        onTransform(scale, Offset(viewport.width / 2f, viewport.height / 2f) - center * scale)
    }

    // --- Taps on the canvas ---

    fun onNodeTapped(nodeId: String) {
        val state = _uiState.value
        val node = state.graph?.nodes?.firstOrNull { it.id == nodeId } ?: return
        when {
            state.isMappingMode -> pickCandidateOn(node)
            state.mode == EditorMode.EDIT -> {
                // While a link is being made, node taps are ignored; a slot tap or a tap outside
                // the nodes ends it.
                if (state.connectionModeState != null) return
                // A tap on the only selected node, with no notes selected, opens its values. Any
                // other tap adds the node to the selection or removes it, so a first tap selects
                // and a second tap edits.
                if (state.selectedNodeIds == setOf(nodeId) && state.selectedNoteIds.isEmpty()) {
                    openNodeEditor(node)
                } else {
                    val selected = if (nodeId in state.selectedNodeIds) state.selectedNodeIds - nodeId else state.selectedNodeIds + nodeId
                    _uiState.value = state.copy(selectedNodeIds = selected)
                }
            }
            // Node values are the workflow's own, so they are edited at its top level only.
            levels.isEmpty() -> openNodeEditor(node)
        }
    }

    fun onTapOutsideNodes() {
        val state = _uiState.value
        when {
            // An open node sheet is closed first and the selection is kept. Only in edit mode with
            // no sheet open does the tap clear the selection and any link in progress.
            state.isEditingNode -> dismissNodeEditor()
            state.mode == EditorMode.EDIT -> _uiState.value = state.copy(
                selectedNodeIds = emptySet(), selectedNoteIds = emptySet(), connectionModeState = null,
            )
        }
    }

    fun onNoteTapped(noteId: Int) {
        val state = _uiState.value
        // Notes can be selected only in structure editing, never while mapping.
        if (state.mode != EditorMode.EDIT || state.isMappingMode) return
        val selected = if (noteId in state.selectedNoteIds) state.selectedNoteIds - noteId else state.selectedNoteIds + noteId
        _uiState.value = state.copy(selectedNoteIds = selected)
    }

    fun clearSelection() {
        _uiState.value = _uiState.value.copy(selectedNodeIds = emptySet(), selectedNoteIds = emptySet())
    }

    // --- Node values ---

    private fun openNodeEditor(node: WorkflowNode) {
        val state = _uiState.value
        // A node with nothing editable, judged by its definition, opens no sheet.
        if (editableInputNames(node, state.nodeDefinitionsMap[node.classType]).isEmpty()) return
        // Saved only when no sheet is open, so moving from node to node inside the sheet still
        // restores the view from before the first node.
        if (!state.isEditingNode) viewBeforeNode = state.offset to state.scale
        // The node comes to the upper part of the screen, above the sheet.
        val scale = state.scale.coerceAtLeast(0.6f)
        val center = Offset(node.x + node.width / 2f, node.y + node.height / 2f)
        // The scale is raised to at least 0.6 but never lowered. Example: with a 1000×800
        // viewport, scale 1 and node center (300, 200), the offset is (500 − 300, 200 − 200) =
        // (200, 0), which places the node at mid-width a quarter of the way down. The graph view
        // switches to NODE_VALUES, while edit mode stays as it is.
        _uiState.value = state.copy(
            mode = if (state.mode == EditorMode.GRAPH) EditorMode.NODE_VALUES else state.mode,
            isEditingNode = true,
            selectedNodeForEditing = node,
            scale = scale,
            offset = Offset(viewport.width / 2f, viewport.height * 0.25f) - center * scale,
        )
    }

    fun dismissNodeEditor() {
        val state = _uiState.value
        if (!state.isEditingNode) return
        // Without a saved view, the current view stays.
        val (offset, scale) = viewBeforeNode ?: (state.offset to state.scale)
        viewBeforeNode = null
        _uiState.value = state.copy(isEditingNode = false, selectedNodeForEditing = null, offset = offset, scale = scale)
    }

    /**
     * A value edited in the node sheet: in structure editing it changes the graph; otherwise it is
     * kept as a node value edit of this workflow on the current server.
     */
    fun onNodeValueChange(inputName: String, value: Any) {
        val state = _uiState.value
        val node = state.selectedNodeForEditing ?: return
        if (state.mode == EditorMode.EDIT) {
            // In structure editing the value becomes a literal in the graph and is committed. The
            // sheet's node is then looked up again in the prepared graph so the sheet shows the
            // committed inputs.
            updateNode(node.id) { it.copy(inputs = it.inputs + (inputName to InputValue.Literal(value))) }
            _uiState.value = _uiState.value.copy(selectedNodeForEditing = _uiState.value.graph?.nodes?.firstOrNull { it.id == node.id })
            return
        }
        // Otherwise edits merge per node: a new value for an input already edited replaces the old
        // one, and edits to other inputs stay.
        val nodeEdits = state.nodeAttributeEdits[node.id].orEmpty() + (inputName to value)
        saveNodeEdits(state.nodeAttributeEdits + (node.id to nodeEdits))
    }

    fun onResetNodeValue(inputName: String) {
        val state = _uiState.value
        val node = state.selectedNodeForEditing ?: return
        if (state.mode == EditorMode.EDIT) {
            // In structure editing a reset writes the definition's default through
            // onNodeValueChange. An input without a known default is left as it is.
            val default = state.nodeDefinitionsMap[node.classType]?.inputs?.firstOrNull { it.name == inputName }?.effectiveDefault ?: return
            onNodeValueChange(inputName, default)
            return
        }
        // Otherwise the input's edit is removed, and a node left with no edits is dropped from the
        // map.
        val nodeEdits = state.nodeAttributeEdits[node.id].orEmpty() - inputName
        saveNodeEdits(if (nodeEdits.isEmpty()) state.nodeAttributeEdits - node.id else state.nodeAttributeEdits + (node.id to nodeEdits))
    }

    private fun saveNodeEdits(edits: Map<String, Map<String, Any>>) {
        // State is updated first, so edits show even when they are not stored. Nothing is written
        // without a context, a stored workflow id or a connected server.
        _uiState.value = _uiState.value.copy(nodeAttributeEdits = edits)
        val context = appContext ?: return
        val workflowId = _uiState.value.editingWorkflowId ?: return
        val serverId = ConnectionManager.currentServerId ?: return
        val storage = WorkflowValuesStorage(context)
        // Stored as nodeId → {input → value} under the server and workflow ids. An empty map
        // stores null, and the copy keeps the record's other values.
        val json = JSONObject(edits.mapValues { (_, values) -> JSONObject(values) }).toString()
        val values = storage.loadValues(serverId, workflowId) ?: WorkflowValues()
        storage.saveValues(serverId, workflowId, values.copy(nodeAttributeEdits = if (edits.isEmpty()) null else json))
    }

    private fun loadNodeEdits(context: Context, workflowId: String): Map<String, Map<String, Any>> {
        val serverId = ConnectionManager.currentServerId ?: return emptyMap()
        val json = WorkflowValuesStorage(context).loadValues(serverId, workflowId)?.nodeAttributeEdits ?: return emptyMap()
        // Stored text that cannot be parsed counts as no edits.
        val edits = runCatching { JSONObject(json) }.getOrNull() ?: return emptyMap()
        return edits.keys().asSequence().associateWith { nodeId ->
            val values = edits.getJSONObject(nodeId)
            // Values come back as the JSON parser returns them, such as numbers, strings or
            // booleans.
            values.keys().asSequence().associateWith { values.get(it) }
        }
    }

    // --- Structure editing ---

    fun enterEditMode() {
        // Closes any open node sheet without restoring the earlier view.
        _uiState.value = _uiState.value.copy(mode = EditorMode.EDIT, isEditingNode = false, selectedNodeForEditing = null)
    }

    private fun updateNode(nodeId: String, change: (WorkflowNode) -> WorkflowNode) {
        val graph = _uiState.value.graph ?: return
        // The change goes through commit, so the edited node is serialized and prepared again like
        // any other structural change.
        commit(graph.copy(nodes = graph.nodes.map { if (it.id == nodeId) change(it) else it }))
    }

    /** Opens the node browser; [from] a socket, it offers the types that link to it. */
    fun showNodeBrowser(from: SlotPosition? = null) {
        // Opening the browser closes the socket menu it may have been opened from.
        _uiState.value = _uiState.value.copy(showNodeBrowser = true, nodeBrowserSlot = from, socketMenu = null)
    }

    fun hideNodeBrowser() {
        _uiState.value = _uiState.value.copy(showNodeBrowser = false, nodeBrowserSlot = null)
    }

    /** The server's node types by category, for the node browser. */
    fun nodeTypesByCategory(): Map<String, List<NodeTypeDefinition>> = registry.definitions.values.groupBy { it.category }

    /**
     * Adds a node of [definition] with its widgets at their defaults; it comes selected. Added [from]
     * a socket, it stands beside that socket's node, linked to it by its first slot that fits.
     */
    fun addNode(definition: NodeTypeDefinition, from: SlotPosition? = null) {
        val graph = _uiState.value.graph ?: return
        val id = generateUniqueNodeId()
        val inputs = LinkedHashMap<String, InputValue>()
        // Only widget inputs with a default get a value. Linkable inputs, and widgets without a
        // default, are left out of inputs.
        definition.inputs.filter { it.isWidget }.forEach { input ->
            input.effectiveDefault?.let { inputs[input.name] = InputValue.Literal(it) }
        }
        // The display name becomes the title when there is one; otherwise the class type does.
        val node = WorkflowNode(
            id = id,
            classType = definition.classType,
            title = definition.displayName ?: definition.classType,
            category = nodeCategoryOf(definition.classType),
            inputs = inputs,
        )
        // With no socket, or a socket whose node is not on this level, the node is added unplaced
        // and unlinked.
        val beside = graph.nodes.firstOrNull { it.id == from?.nodeId }
        if (from == null || beside == null) {
            commit(graph.copy(nodes = graph.nodes + node))
        } else {
            // A node the workflow placed keeps the new one beside it; the layout does that for the others.
            val step = WorkflowLayoutEngine.NODE_WIDTH + WorkflowLayoutEngine.COLUMN_GAP
            // The new node goes one node width plus a column gap to the right of the neighbour for
            // an output, or to the left for an input. It takes the neighbour's row and
            // hasManualPosition, so a pinned neighbour pins the new node too.
            val placed = node.copy(x = beside.x + if (from.isOutput) step else -step, y = beside.y, hasManualPosition = beside.hasManualPosition)
            commit(graph.copy(nodes = graph.nodes + placed))
            val output = beside.outputs.getOrNull(from.slotIndex)
            // From an output, the first input of the new type that accepts the output's type and
            // options is linked. From an input, the first output of the new type that the input
            // accepts is linked. connect commits again, so an add that makes a link commits twice.
            if (from.isOutput) {
                ConnectionValidator.inputsTaking(definition, output?.type, output?.options, SubgraphLevels.isPortNode(beside)).firstOrNull()
                    ?.let { connect(beside.id, from.slotIndex, id, it.name) }
            } else {
                val list = ConnectionValidator.linkableList(levelRegistry(graph).getNodeDefinition(beside.classType), from.slotName)
                ConnectionValidator.outputsFeeding(definition, inputTypeOf(graph, from), list).firstOrNull()
                    ?.let { connect(id, definition.outputs.indexOf(it), beside.id, from.slotName) }
            }
        }
        // The new node becomes the only selection and the browser closes, whether or not a link
        // was made.
        _uiState.value = _uiState.value.copy(showNodeBrowser = false, nodeBrowserSlot = null, selectedNodeIds = setOf(id), selectedNoteIds = emptySet())
    }

    /** Starts a link at an output, or ends one started at an input. */
    fun onOutputSlotTapped(slot: SlotPosition) {
        val state = _uiState.value
        val graph = state.graph ?: return
        val connecting = state.connectionModeState
        if (connecting != null) {
            // While a link is pending, an output tap ends it only when the link began at an input
            // and this output is one of its valid targets. Any other output tap leaves the pending
            // link as it is.
            if (connecting.direction == ConnectionDirection.INPUT_TO_OUTPUT && connecting.validTargetSlots.any { it.sameSlot(slot) }) {
                connect(slot.nodeId, slot.slotIndex, connecting.sourceSlot.nodeId, connecting.sourceSlot.slotName)
            }
            return
        }
        // Starting a link needs structure editing. The valid inputs are worked out once here, from
        // the output's type and options, and kept in the connection state.
        if (state.mode != EditorMode.EDIT) return
        val node = graph.nodes.firstOrNull { it.id == slot.nodeId } ?: return
        val output = node.outputs.getOrNull(slot.slotIndex) ?: return
        val valid = ConnectionValidator.calculateValidInputSlots(
            graph.toMutable(), node.id, output.type, levelRegistry(graph), output.options, SubgraphLevels.isPortNode(node),
        )
        _uiState.value = state.copy(
            connectionModeState = ConnectionModeState(ConnectionDirection.OUTPUT_TO_INPUT, slot, valid, output.type),
        )
    }

    /** Ends a link started at an output (an input of another type is refused), or starts one at an input. */
    fun onInputSlotTapped(slot: SlotPosition) {
        val state = _uiState.value
        val graph = state.graph ?: return
        val connecting = state.connectionModeState
        if (connecting != null) {
            // Mirrors the output case: only a link begun at an output ends here, and only on one
            // of the valid inputs computed when the link started.
            if (connecting.direction == ConnectionDirection.OUTPUT_TO_INPUT && connecting.validTargetSlots.any { it.sameSlot(slot) }) {
                connect(connecting.sourceSlot.nodeId, connecting.sourceSlot.slotIndex, slot.nodeId, slot.slotName)
            }
            return
        }
        if (state.mode != EditorMode.EDIT) return
        val node = graph.nodes.firstOrNull { it.id == slot.nodeId } ?: return
        val levelRegistry = levelRegistry(graph)
        val definition = levelRegistry.getNodeDefinition(node.classType)
        // The input's type comes from inputTypeOf, so an open slot's own type wins over the
        // definition's. The definition also gives the list that linkableList passes on.
        val type = inputTypeOf(graph, slot)
        val valid = ConnectionValidator.calculateValidOutputSlots(
            graph.toMutable(), node.id, type, levelRegistry, ConnectionValidator.linkableList(definition, slot.slotName),
        )
        _uiState.value = state.copy(
            connectionModeState = ConnectionModeState(ConnectionDirection.INPUT_TO_OUTPUT, slot, valid, type),
        )
    }

    /** The type an input of the level takes: its open slot's, else its definition's. */
    fun inputTypeOf(graph: WorkflowGraph, slot: SlotPosition): String? {
        val node = graph.nodes.firstOrNull { it.id == slot.nodeId } ?: return null
        // A node missing from the level gives null. An UnconnectedSlot's own type wins; only
        // otherwise does the level's registry answer.
        return (node.inputs[slot.slotName] as? InputValue.UnconnectedSlot)?.slotType
            ?: levelRegistry(graph).getInputType(node.classType, slot.slotName)
    }

    /**
     * A long press on a socket opens its menu: in structure editing on any socket, while mapping on an
     * input that a custom field holds or may hold.
     */
    fun onSocketLongPressed(slot: SlotPosition) {
        val state = _uiState.value
        fun SlotPosition.isOn(nodeId: String, input: String) = this.nodeId == nodeId && slotName == input
        // While mapping, the menu opens only on an input that a custom field already targets or
        // that fieldTargets offers. Outside mapping, this function opens it on any socket.
        if (state.isMappingMode && state.customFields.none { field -> field.targets.any { slot.isOn(it.nodeId, it.input) } } &&
            fieldTargets().orEmpty().none { slot.isOn(it.nodeId, it.slotName) }
        ) return
        _uiState.value = state.copy(socketMenu = slot)
    }

    fun dismissSocketMenu() {
        _uiState.value = _uiState.value.copy(socketMenu = null)
    }

    /** The links of a socket: those it feeds for an output, the one feeding it for an input. */
    fun linksOf(graph: WorkflowGraph, slot: SlotPosition): List<WorkflowEdge> = graph.edges.filter {
        // Outputs are matched by slot index and inputs by slot name, as edges store them.
        if (slot.isOutput) it.sourceNodeId == slot.nodeId && it.sourceOutputIndex == slot.slotIndex
        else it.targetNodeId == slot.nodeId && it.targetInputName == slot.slotName
    }

    /** Removes a socket's links; each input unlinked gets its widget's default value back. */
    fun disconnect(slot: SlotPosition) {
        val state = _uiState.value
        val graph = state.graph ?: return
        val cut = linksOf(graph, slot)
        // Only structure editing disconnects, and a socket without links changes nothing, not even
        // the unsaved flag.
        if (state.mode != EditorMode.EDIT || cut.isEmpty()) return
        val levelRegistry = levelRegistry(graph)
        commit(
            graph.copy(
                edges = graph.edges - cut.toSet(),
                nodes = graph.nodes.map { node ->
                    cut.filter { it.targetNodeId == node.id }.fold(node) { unlinked, edge ->
                        val input = edge.targetInputName
                        // An unlinked input whose widget has a default gets that default as a
                        // literal; any other unlinked input is removed from the node's inputs.
                        // Several links into one node are folded in turn.
                        val default = levelRegistry.getInputDefinition(node.classType, input)?.takeIf { it.isWidget }?.effectiveDefault
                        unlinked.copy(inputs = if (default != null) unlinked.inputs + (input to InputValue.Literal(default)) else unlinked.inputs - input)
                    }
                },
            )
        )
    }

    fun cancelConnection() {
        _uiState.value = _uiState.value.copy(connectionModeState = null)
    }

    // Outputs are the same slot by index and inputs by name, and the direction must match too.
    private fun SlotPosition.sameSlot(other: SlotPosition) =
        nodeId == other.nodeId && isOutput == other.isOutput && (if (isOutput) slotIndex == other.slotIndex else slotName == other.slotName)

    // The global registry widened with the level's own definitions, such as its subgraphs.
    private fun levelRegistry(graph: WorkflowGraph) = WorkflowGraphPreparation.registryFor(graph, registry)

    private fun connect(sourceNodeId: String, outputIndex: Int, targetNodeId: String, inputName: String) {
        val graph = _uiState.value.graph ?: return
        // The serializer writes an input's link from the edges, over any value the input held.
        val edges = graph.edges.filterNot { it.targetNodeId == targetNodeId && it.targetInputName == inputName } +
            WorkflowEdge(sourceNodeId, outputIndex, targetNodeId, inputName)
        // Any link already into that input is replaced, so an input has at most one edge.
        // Connection mode ends before the commit, so the state written carries no pending link.
        _uiState.value = _uiState.value.copy(connectionModeState = null)
        commit(graph.copy(edges = edges))
    }

    fun duplicateSelection() {
        val state = _uiState.value
        val graph = state.graph ?: return
        val mutable = graph.toMutable()
        // Port nodes of a subgraph level are left out. New ids come from generateUniqueNodeId, so
        // they share issuedIds with every other id handed out.
        val result = GraphMutationUtils.duplicateNodes(
            mutable, selectedNodesBesidesPorts(state, graph),
            idGenerator = ::generateUniqueNodeId,
        )
        // The copies go where the layout puts them, unless placement is manual.
        val copies = mutable.nodes.map { if (it.id in result.newNodeIds) it.copy(hasManualPosition = state.isManualPlacementEnabled) else it }
        // Copies follow the automatic layout unless manual placement is on, in which case they
        // stay pinned where duplicateNodes put them.
        commit(mutable.toGraph().copy(nodes = copies))
        _uiState.value = _uiState.value.copy(selectedNodeIds = result.newNodeIds, selectedNoteIds = emptySet())
    }

    fun deleteSelection() {
        val state = _uiState.value
        val graph = state.graph ?: return
        val mutable = graph.toMutable()
        GraphMutationUtils.deleteNodes(mutable, selectedNodesBesidesPorts(state, graph))
        // Notes are group members under ids from WorkflowNote.noteIdToMemberId, so deleted notes
        // are removed from groups by those ids.
        val noteMembers = state.selectedNoteIds.mapTo(HashSet()) { WorkflowNote.noteIdToMemberId(it) }
        mutable.notes.removeAll { it.id in state.selectedNoteIds }
        sh.hnet.comfychair.workflow.GroupManager.removeNodesFromGroups(mutable, noteMembers)
        // Inputs that were fed by a deleted node lose the link with its edge: the serializer writes
        // links from the edges.
        _uiState.value = state.copy(selectedNodeIds = emptySet(), selectedNoteIds = emptySet())
        // The selection was cleared before the commit, so show has nothing to trim.
        commit(mutable.toGraph())
    }

    /** Bypasses the selected nodes, or brings them back when all are bypassed. */
    fun toggleBypass() {
        val state = _uiState.value
        val graph = state.graph ?: return
        val selected = graph.nodes.filter { it.id in state.selectedNodeIds }
        if (selected.isEmpty()) return
        // If any selected node is not yet bypassed, the whole selection becomes bypassed; only
        // when all are bypassed are they restored. Example: one bypassed node and one that is not
        // both end up bypassed. Muting is cleared either way.
        val bypass = !selected.all { it.isBypassed }
        commit(graph.copy(nodes = graph.nodes.map { if (it.id in state.selectedNodeIds) it.copy(isBypassed = bypass, isMuted = false) else it }))
    }

    /** The selected nodes without a subgraph level's port nodes, which are neither copied, deleted nor packed. */
    private fun selectedNodesBesidesPorts(state: WorkflowEditorUiState, graph: WorkflowGraph): Set<String> =
        state.selectedNodeIds.filterTo(HashSet()) { id -> graph.nodes.none { it.id == id && SubgraphLevels.isPortNode(it) } }

    // Group members mix node ids with note member ids, so selected notes are converted before
    // comparing.
    private fun selectedMembers(state: WorkflowEditorUiState) =
        state.selectedNodeIds + state.selectedNoteIds.map { WorkflowNote.noteIdToMemberId(it) }

    /** The groups holding any selected member. */
    fun selectedGroups(state: WorkflowEditorUiState = _uiState.value): List<WorkflowGroup> {
        val members = selectedMembers(state)
        // A group counts when any one of its members is selected.
        return state.graph?.groups.orEmpty().filter { group -> group.memberNodeIds.any { it in members } }
    }

    fun groupSelection() {
        val state = _uiState.value
        val graph = state.graph ?: return
        val members = selectedMembers(state)
        if (members.isEmpty()) return
        // The new id is one more than the largest, or 1 for the first group.
        val id = (graph.groups.maxOfOrNull { it.id } ?: 0) + 1
        // Without a context the title is empty; the rename dialog opened next lets it be set.
        val title = appContext?.getString(R.string.workflow_editor_group).orEmpty()
        commit(graph.copy(groups = graph.groups + WorkflowGroup(id, title, members)))
        _uiState.value = _uiState.value.copy(dialog = EditorDialog.RenameGroup(id))
    }

    fun ungroupSelection() {
        val state = _uiState.value
        val graph = state.graph ?: return
        val ids = selectedGroups(state).mapTo(HashSet()) { it.id }
        // Every group holding a selected member is removed; the members themselves stay.
        commit(graph.copy(groups = graph.groups.filterNot { it.id in ids }))
    }

    fun renameGroup(groupId: Int, title: String) {
        val graph = _uiState.value.graph ?: return
        _uiState.value = _uiState.value.copy(dialog = null)
        commit(graph.copy(groups = graph.groups.map { if (it.id == groupId) it.copy(title = title) else it }))
    }

    fun renameNode(nodeId: String, title: String, applyToDefinition: Boolean) {
        val graph = _uiState.value.graph ?: return
        _uiState.value = _uiState.value.copy(dialog = null)
        val node = graph.nodes.firstOrNull { it.id == nodeId } ?: return
        var subgraphs = graph.subgraphs
        // With applyToDefinition, a subgraph instance's new title is also written as the name of
        // the definition stored under its class type in the level's subgraphs JSON. A missing
        // definition is skipped.
        if (applyToDefinition && node.isSubgraphInstance) {
            subgraphs = subgraphs?.let { JSONObject(it) }?.also { defs -> defs.optJSONObject(node.classType)?.put("name", title) }?.toString()
        }
        commit(graph.copy(nodes = graph.nodes.map { if (it.id == nodeId) it.copy(title = title) else it }, subgraphs = subgraphs))
    }

    /** Adds a note ([noteId] null) or changes one. */
    fun saveNote(noteId: Int?, title: String, content: String) {
        val graph = _uiState.value.graph ?: return
        _uiState.value = _uiState.value.copy(dialog = null)
        val notes = if (noteId == null) {
            // A new note takes one more than the largest note id, or 1 for the first note.
            graph.notes + WorkflowNote((graph.notes.maxOfOrNull { it.id } ?: 0) + 1, title, content)
        } else {
            graph.notes.map { if (it.id == noteId) it.copy(title = title, content = content, height = 0f) else it }
        }
        commit(graph.copy(notes = notes))
    }

    /** Gives every node and note back to the automatic layout. */
    fun cleanUp() {
        val graph = _uiState.value.graph ?: return
        // Manual placement is turned off too, so later copies are laid out automatically as well.
        _uiState.value = _uiState.value.copy(isManualPlacementEnabled = false)
        commit(graph.copy(nodes = graph.nodes.map { it.copy(hasManualPosition = false) }, notes = graph.notes.map { it.copy(hasManualPosition = false) }))
    }

    /** Manual placement pins every node and note where it stands, so each can be dragged. */
    fun togglePlacement() {
        val state = _uiState.value
        val graph = state.graph ?: return
        // Turning placement off changes only the flag, and nodes and notes stay pinned until
        // cleanUp. Turning it on commits, so it counts as an unsaved change.
        val enable = !state.isManualPlacementEnabled
        _uiState.value = state.copy(isManualPlacementEnabled = enable)
        if (enable) {
            commit(graph.copy(nodes = graph.nodes.map { it.copy(hasManualPosition = true) }, notes = graph.notes.map { it.copy(hasManualPosition = true) }))
        }
    }

    fun onNodeDragStart(nodeId: String) {
        // The drag offset accumulates apart from the node's position and is applied only in
        // onDragEnd; a cancel drops it.
        _uiState.value = _uiState.value.copy(draggingNodeId = nodeId, dragOffset = Offset.Zero)
    }

    fun onNoteDragStart(noteId: Int) {
        _uiState.value = _uiState.value.copy(draggingNoteId = noteId, dragOffset = Offset.Zero)
    }

    fun onNodeDrag(delta: Offset) {
        _uiState.value = _uiState.value.copy(dragOffset = _uiState.value.dragOffset + delta)
    }

    fun onDragEnd() {
        val state = _uiState.value
        val graph = state.graph ?: return
        val drag = state.dragOffset
        // The justDropped ids stay set until onDropRendered clears them.
        _uiState.value = state.copy(
            draggingNodeId = null, draggingNoteId = null, dragOffset = Offset.Zero,
            justDroppedNodeId = state.draggingNodeId, justDroppedNoteId = state.draggingNoteId,
        )
        // The accumulated offset moves whichever node or note was being dragged and pins it.
        commit(
            graph.copy(
                nodes = graph.nodes.map { if (it.id == state.draggingNodeId) it.copy(x = it.x + drag.x, y = it.y + drag.y, hasManualPosition = true) else it },
                notes = graph.notes.map { if (it.id == state.draggingNoteId) it.copy(x = it.x + drag.x, y = it.y + drag.y, hasManualPosition = true) else it },
            )
        )
    }

    fun onDragCancel() {
        _uiState.value = _uiState.value.copy(draggingNodeId = null, draggingNoteId = null, dragOffset = Offset.Zero)
    }

    fun onDropRendered() {
        _uiState.value = _uiState.value.copy(justDroppedNodeId = null, justDroppedNoteId = null)
    }

    /** Note heights measured while drawing move the group frames around them. */
    fun onNoteHeightsChanged() {
        val state = _uiState.value
        val graph = state.graph ?: return
        // Only the group frames are recalculated. Nothing is committed, so measuring never counts
        // as an edit.
        _uiState.value = state.copy(renderedGroups = WorkflowLayoutEngine().calculateRenderedGroups(graph.groups, graph.nodes, graph.notes))
    }

    // --- Subgraphs ---

    /** Asks for a name for a subgraph made of the selection, showing what it would hold. */
    fun requestMakeSubgraph() {
        val state = _uiState.value
        val graph = state.graph ?: return
        // The counts come from the serialized level, so they see the same links makeSubgraph would
        // cut.
        val level = serializer.serialize(graph)
        val selected = selectedNodesBesidesPorts(state, graph)
        // Port nodes never go into a new subgraph, so a selection of only ports opens no dialog.
        if (selected.isEmpty()) return
        val (inputs, outputs) = SubgraphEditing.crossingCounts(level.getJSONObject("nodes"), selected)
        _uiState.value = state.copy(dialog = EditorDialog.NewSubgraph(selected.size, inputs, outputs))
    }

    /** Packs the selected nodes and notes into a new subgraph, used once in their place. */
    fun makeSubgraph(name: String) {
        val state = _uiState.value
        val graph = state.graph ?: return
        // The dialog closes even when nothing gets packed.
        _uiState.value = state.copy(dialog = null)
        val level = serializer.serialize(graph)
        val selected = selectedNodesBesidesPorts(state, graph)
        if (selected.isEmpty()) return
        val levelRegistry = levelRegistry(graph)
        val byId = graph.nodes.associateBy { it.id }
        // kept, promote and position are empty here. An output's type falls back to "*" and its
        // name to "output" when the node or slot is not found.
        val made = SubgraphEditing.make(
            level = level,
            definitions = level.optJSONObject("subgraphs") ?: JSONObject(),
            selected = selected,
            selectedNotes = state.selectedNoteIds,
            name = name,
            instanceId = generateUniqueNodeId(),
            kept = emptyMap(),
            typeOf = { id, slot -> byId[id]?.let { levelRegistry.getOutputType(it.classType, slot) } ?: "*" },
            outputNameOf = { id, slot -> byId[id]?.outputs?.getOrNull(slot)?.name ?: "output" },
            promote = emptySet(),
            position = null,
        )
        _uiState.value = _uiState.value.copy(selectedNodeIds = emptySet(), selectedNoteIds = emptySet())
        // The result's definitions are put back into the level under "subgraphs" before it is
        // shown, so the new definition becomes part of the level's JSON.
        showLevel(made.level.put("subgraphs", made.definitions), changed = true)
    }

    /** Dissolves the selected subgraph instance into its nodes, links kept. */
    fun unpackSubgraph() {
        val state = _uiState.value
        val graph = state.graph ?: return
        // Exactly one selected subgraph instance is required; none, or two or more, do nothing.
        val instance = graph.nodes.singleOrNull { it.id in state.selectedNodeIds && it.isSubgraphInstance } ?: return
        val level = serializer.serialize(graph)
        // Group and note ids for the unpacked contents continue from the level's current maxima.
        var groupId = graph.groups.maxOfOrNull { it.id } ?: 0
        var noteId = graph.notes.maxOfOrNull { it.id } ?: 0
        val unpacked = SubgraphEditing.unpack(
            level, level.optJSONObject("subgraphs") ?: return, instance.id,
            unpackedNodeIdGenerator(), { ++groupId }, { ++noteId }, null,
        ) ?: return
        // The unpacked nodes, under their new ids, become the selection.
        _uiState.value = state.copy(selectedNodeIds = unpacked.nodeIds.values.toSet(), selectedNoteIds = emptySet())
        showLevel(unpacked.level, changed = true)
    }

    /** Opens the level inside a subgraph instance. */
    fun openSubgraph(nodeId: String) {
        val state = _uiState.value
        val graph = state.graph ?: return
        val instance = graph.nodes.firstOrNull { it.id == nodeId && it.isSubgraphInstance } ?: return
        // The parent is serialized now, so edits made on this level before entering are in the
        // JSON that goToLevel later writes back into.
        val parent = serializer.serialize(graph)
        val definitions = parent.optJSONObject("subgraphs") ?: return
        val level = SubgraphLevels.levelOf(definitions, instance.classType) ?: return
        // kept holds the values the subgraph's boundary replaced and is handed back to
        // SubgraphLevels.write on leaving. bypassed marks the path when the instance was bypassed.
        levels.add(Level(instance.classType, level.kept, parent, instance.isBypassed))
        _uiState.value = state.copy(selectedNodeIds = emptySet(), selectedNoteIds = emptySet(), connectionModeState = null)
        fitted = false
        showLevel(level.root)
        updatePath()
    }

    /** Goes back to the level at [index] of the path (0: the workflow), writing each level left into its parent. */
    fun goToLevel(index: Int) {
        // Pops one level per pass and writes it into its parent before the next pass, so going
        // from depth 2 to index 0 runs twice. An index at or beyond the depth changes only the
        // path.
        while (levels.size > index) {
            val level = levels.removeAt(levels.lastIndex)
            val graph = _uiState.value.graph ?: return
            // The inner level's subgraphs JSON carries the definitions, including any renamed
            // inside, and write stores this level's content into them.
            val json = serializer.serialize(graph)
            val definitions = json.optJSONObject("subgraphs") ?: JSONObject()
            val written = SubgraphLevels.write(definitions, level.definitionId, json, level.kept)
            fitted = false
            // Shown without marking a change; edits made inside were marked when they were
            // committed.
            showLevel(level.parent.put("subgraphs", written))
        }
        updatePath()
    }

    /** Renames the subgraph whose level is open. */
    fun renameOpenSubgraph(name: String) {
        val level = levels.lastOrNull() ?: return
        val graph = _uiState.value.graph ?: return
        _uiState.value = _uiState.value.copy(dialog = null)
        // A level whose graph has no subgraphs JSON cannot be renamed. Otherwise the name is set
        // on the open level's definition and committed, and the path is refreshed.
        val definitions = graph.subgraphs?.let { JSONObject(it) } ?: return
        definitions.optJSONObject(level.definitionId)?.put("name", name)
        commit(graph.copy(subgraphs = definitions.toString()))
        updatePath()
    }

    private fun updatePath() {
        val definitions = _uiState.value.graph?.subgraphs?.let { JSONObject(it) }
        // Usage is counted across the top level's node types: from the first level's parent when a
        // subgraph is open, otherwise from the level on screen.
        val topLevelTypes = (levels.firstOrNull()?.parent ?: serializer.base)?.optJSONObject("nodes")?.let { nodes ->
            nodes.keys().asSequence().mapNotNull { nodes.optJSONObject(it)?.optString("class_type") }.toList()
        }.orEmpty()
        _uiState.value = _uiState.value.copy(
            subgraphPath = if (definitions == null) emptyList() else levels.map {
                SubgraphLevelInfo(
                    SubgraphLevels.nameOf(definitions, it.definitionId),
                    SubgraphLevels.nodeCount(definitions, it.definitionId),
                    SubgraphLevels.usageCount(definitions, topLevelTypes, it.definitionId),
                )
            },
            levelBypassed = levels.any { it.bypassed },
        )
    }

    // --- Dialogs ---

    fun openDialog(dialog: EditorDialog) {
        _uiState.value = _uiState.value.copy(dialog = dialog)
    }

    fun dismissDialog() {
        _uiState.value = _uiState.value.copy(dialog = null)
    }

    fun dismissMissingNodesDialog() {
        _uiState.value = _uiState.value.copy(showMissingNodesDialog = false, missingClassTypes = emptyList())
    }

    fun dismissMissingFieldsDialog() {
        _uiState.value = _uiState.value.copy(showMissingFieldsDialog = false, missingRequiredFields = emptyList())
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    // --- Leaving ---

    /** Back: steps out of whatever is open, up a subgraph level, out of editing, then closes. */
    fun requestClose() {
        val state = _uiState.value
        when {
            // Checks run in this order, and only the first that applies is handled per call:
            // dialog, field pick, mapping, pending link, node sheet, subgraph level, then edit
            // mode.
            state.dialog != null -> dismissDialog()
            state.fieldPick != null -> cancelPick()
            state.isMappingMode -> cancelMapping()
            state.connectionModeState != null -> cancelConnection()
            state.isEditingNode -> dismissNodeEditor()
            levels.isNotEmpty() -> goToLevel(levels.size - 1)
            // Unsaved structure edits ask before leaving. The discard action then leaves edit mode
            // when the editor was opened in the graph view, and closes the editor otherwise.
            state.mode == EditorMode.EDIT && state.hasUnsavedChanges ->
                openDialog(EditorDialog.Discard(if (startMode == EditorMode.GRAPH) DiscardAction.EXIT_EDIT_MODE else DiscardAction.CLOSE_EDITOR))
            // Edit mode with nothing unsaved, begun from the graph view, returns to that view at
            // once. Every remaining case sends CreateCancelled.
            state.mode == EditorMode.EDIT && startMode == EditorMode.GRAPH -> discard(DiscardAction.EXIT_EDIT_MODE)
            else -> viewModelScope.launch { _events.emit(WorkflowEditorEvent.CreateCancelled) }
        }
    }

    /** Drops the unsaved structure edits, then leaves editing or closes the editor. */
    fun discard(action: DiscardAction) {
        _uiState.value = _uiState.value.copy(dialog = null)
        when (action) {
            // Closing only emits CreateCancelled; no state is reset here.
            DiscardAction.CLOSE_EDITOR -> viewModelScope.launch { _events.emit(WorkflowEditorEvent.CreateCancelled) }
            DiscardAction.EXIT_EDIT_MODE -> {
                // Open levels are dropped without being written back, and the JSON first opened is
                // shown again. The unsaved flag, selection, pending link and manual placement are
                // reset.
                levels.clear()
                originalJson?.let { open(it) }
                _uiState.value = _uiState.value.copy(
                    mode = EditorMode.GRAPH, hasUnsavedChanges = false, selectedNodeIds = emptySet(),
                    selectedNoteIds = emptySet(), connectionModeState = null, isManualPlacementEnabled = false,
                )
                updatePath()
            }
        }
    }

    // --- Saving ---

    private fun availableNodes(): Set<String>? = registry.takeIf { it.isPopulated }?.definitions?.keys

    /**
     * Saves the structure: a workflow created here first asks for its name and type; an existing one
     * goes straight to the checks and the field mapping.
     */
    fun save(context: Context) {
        // Returns to the top level first, writing every open subgraph level back, so the whole
        // workflow is what gets saved.
        goToLevel(0)
        val state = _uiState.value
        val graph = state.graph ?: return
        val type = state.workflowType
        // A workflow not yet stored, or one without a type, first asks for a name and type;
        // confirmSaveDetails continues from there.
        if (state.editingWorkflowId == null || type == null) {
            openDialog(EditorDialog.SaveDetails)
            return
        }
        _uiState.value = state.copy(isSaving = true, connectionModeState = null)
        ProceedWithEditExistingSave(availableNodes(), this, graph, context, type, _uiState.value).run()
        // Selects the first field when the checks entered mapping mode, and otherwise does
        // nothing.
        startMapping()
    }

    /** The details of a new workflow are in: the checks and the field mapping follow. */
    fun confirmSaveDetails(context: Context, name: String, description: String, type: WorkflowType) {
        val graph = _uiState.value.graph ?: return
        _uiState.value = _uiState.value.copy(dialog = null, isSaving = true, workflowName = name, workflowType = type, connectionModeState = null)
        // Validation suspends, so it runs in viewModelScope, and mapping starts only after it
        // finishes.
        viewModelScope.launch {
            proceedWithSaveValidation(availableNodes(), context, graph, type, name, description)
            startMapping()
        }
    }

    private fun startMapping() {
        val state = _uiState.value
        if (state.isMappingMode) {
            // The first field in the mapping becomes the one being picked for; with an empty list,
            // no field is selected.
            _uiState.value = state.copy(selectedFieldKey = state.mappingState?.fieldMappings?.firstOrNull()?.field?.fieldKey)
        }
    }

    /** The mapping state of [graph] as a workflow of [type]. */
    fun createFieldMappingStateFromGraph(context: Context, graph: WorkflowGraph, type: WorkflowType): WorkflowMappingState =
        FieldMappingAnalyzer.createFieldMappingState(context, WorkflowParser(false).parse(serializer.serializeWithWrapper(graph)), type, registry)

    /** The nodes holding a candidate of any field. */
    fun calculateHighlightedNodes(mappingState: WorkflowMappingState): Set<String> =
        mappingState.fieldMappings.flatMapTo(HashSet()) { state -> state.candidates.map { it.nodeId } }

    // --- Field mapping ---

    private fun setMapping(mappingState: WorkflowMappingState) {
        _uiState.value = _uiState.value.copy(
            mappingState = mappingState,
            highlightedNodeIds = calculateHighlightedNodes(mappingState),
            canConfirmMapping = mappingState.allRequiredFieldsMapped,
        )
    }

    fun selectField(fieldKey: String) {
        // Choosing a field closes the all-fields list.
        _uiState.value = _uiState.value.copy(selectedFieldKey = fieldKey, showAllFields = false)
    }

    fun showAllFields(show: Boolean) {
        _uiState.value = _uiState.value.copy(showAllFields = show)
    }

    /** A tap on a node picks its next candidate input for the field being mapped. */
    private fun pickCandidateOn(node: WorkflowNode) {
        val state = _uiState.value
        val mapping = state.mappingState ?: return
        // Without a selected field the first field is used, and it becomes the selected field
        // afterwards.
        val key = state.selectedFieldKey ?: mapping.fieldMappings.firstOrNull()?.field?.fieldKey ?: return
        setMapping(mapping.copy(fieldMappings = mapping.fieldMappings.map { field ->
            if (field.field.fieldKey != key) return@map field
            val onNode = field.candidates.indices.filter { field.candidates[it].nodeId == node.id }
            if (onNode.isEmpty()) return@map field
            // Cycles through the field's candidates on this node. Example: candidates 0, 2 and 3
            // lie on the node and 2 is chosen; a tap picks 3, and the next tap wraps to 0. A
            // cleared field at -1 gets the node's first candidate, and a node with no candidate
            // changes nothing.
            val next = onNode.firstOrNull { it > field.selectedCandidateIndex } ?: onNode.first()
            field.copy(selectedCandidateIndex = next)
        }))
        _uiState.value = _uiState.value.copy(selectedFieldKey = key)
    }

    fun clearField(fieldKey: String) {
        val mapping = _uiState.value.mappingState ?: return
        setMapping(mapping.copy(fieldMappings = mapping.fieldMappings.map {
            // -1 marks the field as unmapped; confirmMapping leaves out fields with no selected
            // candidate.
            if (it.field.fieldKey == fieldKey) it.copy(selectedCandidateIndex = -1) else it
        }))
    }

    fun clearAllFields() {
        val mapping = _uiState.value.mappingState ?: return
        setMapping(mapping.copy(fieldMappings = mapping.fieldMappings.map { it.copy(selectedCandidateIndex = -1) }))
    }

    /** Starts picking, on the canvas, the input a new custom field fills. */
    fun startFieldPick() {
        _uiState.value = _uiState.value.copy(fieldPick = FieldPick(null, fieldTargets() ?: return), showAllFields = false)
    }

    /** The inputs a custom field may fill: literal values that no field or app placeholder holds. */
    fun fieldTargets(): List<SlotPosition>? {
        val graph = _uiState.value.graph ?: return null
        val definitions = _uiState.value.nodeDefinitionsMap
        // Inputs already targeted by a custom field are excluded by node id and input name.
        val taken = _uiState.value.customFields.flatMap { field -> field.targets.map { it.nodeId to it.input } }.toSet()
        return graph.nodes.flatMap { node ->
            node.inputs.entries.mapIndexedNotNull { index, (name, value) ->
                val literal = (value as? InputValue.Literal)?.value ?: return@mapIndexedNotNull null
                val definition = definitions[node.classType]?.inputs?.firstOrNull { it.name == name }
                // Values the app fills itself, existing placeholders, and inputs whose value type
                // cannot be determined are skipped as well.
                if (TemplateKeyRegistry.isAppManagedValue(literal) || CustomFields.PLACEHOLDER.matches(literal.toString()) ||
                    (node.id to name) in taken || fieldTypeOf(definition, literal) == null
                ) return@mapIndexedNotNull null
                // index is the input's place among all of the node's inputs and gives its row for
                // the slot's position. The definition's type travels with the slot.
                SlotPosition(node.id, name, false, 0, Offset(node.x, node.y + WorkflowLayoutEngine.rowCenterY(index)), definition?.type)
            }
        }
    }

    fun cancelPick() {
        _uiState.value = _uiState.value.copy(fieldPick = null)
    }

    fun onValuePicked(slot: SlotPosition) {
        _uiState.value = _uiState.value.copy(fieldPick = null, dialog = EditorDialog.NewField(slot))
    }

    /** The value type a custom field on this input gets; null for an input no field can fill. */
    fun fieldTypeOf(definition: sh.hnet.comfychair.workflow.InputDefinition?, value: Any?): FieldValueType? =
        FieldValueType.of(definition?.type, definition?.options) ?: when (value) {
            is Boolean -> FieldValueType.BOOLEAN
            is Int, is Long -> FieldValueType.INT
            is Number -> FieldValueType.FLOAT
            is String -> FieldValueType.STRING
            else -> null
        }

    fun addCustomField(target: SlotPosition, name: String) {
        val state = _uiState.value
        val node = state.graph?.nodes?.firstOrNull { it.id == target.nodeId } ?: return
        // The field's default is the input's current literal as text, or empty when there is none.
        // An input whose type cannot be determined gets no field.
        val value = (node.inputs[target.slotName] as? InputValue.Literal)?.value
        val definition = state.nodeDefinitionsMap[node.classType]?.inputs?.firstOrNull { it.name == target.slotName }
        val type = fieldTypeOf(definition, value) ?: return
        // A new field starts with this one target; updateCustomField can change the list.
        val field = CustomField(CustomFields.newId(), name, type, value?.toString().orEmpty(), listOf(FieldTarget(node.id, target.slotName)))
        _uiState.value = state.copy(dialog = null, customFields = state.customFields + field)
    }

    fun updateCustomField(fieldId: String, name: String, targets: List<FieldTarget>) {
        val state = _uiState.value
        // Only the name and targets change; the id, type and default stay.
        _uiState.value = state.copy(dialog = null, customFields = state.customFields.map {
            if (it.id == fieldId) it.copy(name = name, targets = targets) else it
        })
    }

    fun deleteCustomField(fieldId: String) {
        val state = _uiState.value
        _uiState.value = state.copy(dialog = null, customFields = state.customFields.filterNot { it.id == fieldId })
    }

    /** Leaves the mapping: an import is cancelled, a save goes back to editing. */
    fun cancelMapping() {
        val state = _uiState.value
        // An import is left through MappingCancelled, with no change to state.
        if (state.isImport) {
            viewModelScope.launch { _events.emit(WorkflowEditorEvent.MappingCancelled) }
            return
        }
        // For a save, the pending data is dropped and structure editing resumes, with the graph
        // and the unsaved flag untouched.
        pendingSaveData = null
        _uiState.value = state.copy(isMappingMode = false, mappingState = null, highlightedNodeIds = emptySet(), fieldPick = null)
    }

    /**
     * Finishes the mapping: an import gets its mappings and custom fields back; a save stores the
     * workflow with them (an edited one in place of the workflow it was opened from).
     */
    fun confirmMapping() {
        val state = _uiState.value
        val mapping = state.mappingState ?: return
        if (!mapping.allRequiredFieldsMapped) return
        // Maps each field key to the (nodeId, inputKey) of its chosen candidate; fields without
        // one are left out.
        val mappings = mapping.fieldMappings.mapNotNull { field ->
            field.selectedCandidate?.let { field.field.fieldKey to (it.nodeId to it.inputKey) }
        }.toMap()
        if (state.isImport) {
            // For an import, the mappings are sent as JSON of the form {fieldKey: {nodeId,
            // inputKey}} together with the custom fields, and nothing is saved here.
            val json = JSONObject()
            mappings.forEach { (key, target) -> json.put(key, JSONObject().put("nodeId", target.first).put("inputKey", target.second)) }
            viewModelScope.launch {
                _events.emit(WorkflowEditorEvent.MappingConfirmed(json.toString(), CustomFields.toJson(state.customFields).toString()))
            }
            return
        }
        val pending = pendingSaveData ?: return
        val root = serializer.serialize(pending.graph)
        resetMovedFields(root, mappings, mapping.fieldMappings.mapTo(HashSet()) { it.field.fieldKey })
        // An edited user workflow is saved in place; a built-in one stays and the edit is saved as a copy.
        val replaced = state.editingWorkflowId?.takeIf { WorkflowManager.getWorkflowById(it)?.isBuiltIn == false }
        // replaced is null for a new workflow and for a built-in one, so both are stored as new
        // user workflows.
        val result = WorkflowManager.addUserWorkflowWithMapping(
            pending.name, pending.description, root.toString(), pending.type, mappings, state.customFields, replaced,
        )
        // On failure the error is shown, and mapping mode and the pending data stay, so confirming
        // can be tried again.
        val saved = result.getOrElse { e ->
            DebugLogger.e("WorkflowEditor", "Saving the workflow failed: ${e.message}")
            _uiState.value = state.copy(error = appContext?.getString(R.string.error_workflow_update))
            return
        }
        pendingSaveData = null
        _uiState.value = state.copy(isMappingMode = false, hasUnsavedChanges = false)
        viewModelScope.launch { ConfirmMappingAndSaveEmitter(state, this@WorkflowEditorViewModel, saved).emitSaved() }
    }

    /**
     * A placeholder of a mapped field ([keys]) left on an input the field no longer maps to gets the
     * field's default back.
     */
    private fun resetMovedFields(root: JSONObject, mappings: Map<String, Pair<String, String>>, keys: Set<String>) {
        // defaults, under WorkflowManager.DEFAULTS_KEY, holds each field's default value by key;
        // without it nothing is reset.
        val defaults = root.optJSONObject(WorkflowManager.DEFAULTS_KEY)
        val nodes = root.optJSONObject("nodes") ?: return
        for (id in nodes.keys()) {
            val inputs = nodes.optJSONObject(id)?.optJSONObject("inputs") ?: continue
            // Names are copied to a list before any values are replaced.
            for (name in inputs.keys().asSequence().toList()) {
                val key = TemplateKeyRegistry.keyOf(inputs.opt(name)) ?: continue
                // A key that is not among the mapping's fields, or that sits where its field is
                // mapped, stays. Example: if a field is mapped to node 5's seed and its key also
                // sits on node 7's seed, node 7's seed is set back to the default.
                if (key !in keys || mappings[key] == (id to name)) continue
                if (defaults?.has(key) == true) inputs.put(name, defaults.get(key))
            }
        }
    }
}
