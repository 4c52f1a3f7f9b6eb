package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Login
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.DoNotDisturbOn
import androidx.compose.material.icons.rounded.ExtensionOff
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.DefaultShadowColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import sh.hnet.comfychair.R
import sh.hnet.comfychair.workflow.ConnectionModeState
import sh.hnet.comfychair.workflow.FieldDisplayRegistry
import sh.hnet.comfychair.workflow.GraphColors
import sh.hnet.comfychair.workflow.GraphDetailLevel
import sh.hnet.comfychair.workflow.NodeTypeDefinition
import sh.hnet.comfychair.workflow.RenderedGroup
import sh.hnet.comfychair.workflow.SlotPosition
import sh.hnet.comfychair.workflow.SubgraphLevels
import sh.hnet.comfychair.workflow.WorkflowEdge
import sh.hnet.comfychair.workflow.WorkflowGraph
import sh.hnet.comfychair.workflow.WorkflowLayoutEngine
import sh.hnet.comfychair.workflow.WorkflowMappingState
import sh.hnet.comfychair.workflow.WorkflowNode
import sh.hnet.comfychair.workflow.WorkflowNote
import sh.hnet.comfychair.workflow.routing.RouterProvider
import kotlin.math.abs

@Composable
fun WorkflowGraphCanvas(
    graph: WorkflowGraph,
    scale: Float,
    offset: Offset,
    onTransform: (Float, Offset) -> Unit,
    modifier: Modifier = Modifier,
    isFieldMappingMode: Boolean = false,
    highlightedNodeIds: Set<String> = emptySet(),
    mappingState: WorkflowMappingState? = null,
    selectedFieldKey: String? = null,
    editingNodeId: String? = null,
    nodeAttributeEdits: Map<String, Map<String, Any>> = emptyMap(),
    editableInputNames: Set<String> = emptySet(),
    enableManualTransform: Boolean = true,
    isEditMode: Boolean = false,
    selectedNodeIds: Set<String> = emptySet(),
    connectionModeState: ConnectionModeState? = null,
    valuePickTargets: List<SlotPosition>? = null,
    onValuePicked: ((SlotPosition) -> Unit)? = null,
    renderedGroups: List<RenderedGroup> = emptyList(),
    notes: List<WorkflowNote> = emptyList(),
    selectedNoteIds: Set<Int> = emptySet(),
    nodeDefinitions: Map<String, NodeTypeDefinition> = emptyMap(),
    fieldNames: Map<String, String> = emptyMap(),
    onNodeTapped: ((String) -> Unit)? = null,
    onTapOutsideNodes: (() -> Unit)? = null,
    onOutputSlotTapped: ((SlotPosition) -> Unit)? = null,
    onInputSlotTapped: ((SlotPosition) -> Unit)? = null,
    onNoteTapped: ((Int) -> Unit)? = null,
    onNoteHeightsChanged: (() -> Unit)? = null,
    longPressSourceSlot: SlotPosition? = null,
    onOutputSlotLongPressed: ((SlotPosition) -> Unit)? = null,
    onInputSlotLongPressed: ((SlotPosition) -> Unit)? = null,
    showGrid: Boolean = false,
    isManualPlacementEnabled: Boolean = false,
    draggingNodeId: String? = null,
    dragOffset: Offset = Offset.Zero,
    onNodeDragStart: ((String) -> Unit)? = null,
    onNodeDrag: ((Offset) -> Unit)? = null,
    onNodeDragEnd: (() -> Unit)? = null,
    onNodeDragCancel: (() -> Unit)? = null,
    justDroppedNodeId: String? = null,
    onJustDroppedNodeRendered: (() -> Unit)? = null,
    draggingNoteId: Int? = null,
    onNoteDragStart: ((Int) -> Unit)? = null,
    onNoteDragEnd: (() -> Unit)? = null,
    justDroppedNoteId: Int? = null,
    onJustDroppedNoteRendered: (() -> Unit)? = null,
    animateChanges: Boolean = true,
    onZoomTo: ((Float, Offset) -> Unit)? = null,
    forceOverview: Boolean = false,
    onOpenSubgraph: ((String) -> Unit)? = null,
    appearInPlace: Boolean = false,
    shownOnInstance: Set<Pair<String, String>> = emptySet(),
    levelBypassed: Boolean = false,
) {
    // Pointer handlers are keyed on few inputs, so they read the latest values through these states
    val currentScale by rememberUpdatedState(scale)
    val currentOffset by rememberUpdatedState(offset)
    val currentGraph by rememberUpdatedState(graph)
    val currentConnectionModeState by rememberUpdatedState(connectionModeState)
    val currentValuePickTargets by rememberUpdatedState(valuePickTargets)
    val currentOnValuePicked by rememberUpdatedState(onValuePicked)
    val currentIsEditMode by rememberUpdatedState(isEditMode)
    rememberUpdatedState(renderedGroups)
    val currentNotes by rememberUpdatedState(notes)
    val currentNodeDefinitions by rememberUpdatedState(nodeDefinitions)
    val currentOnNodeDragStart by rememberUpdatedState(onNodeDragStart)
    val currentOnNodeDrag by rememberUpdatedState(onNodeDrag)
    val currentOnNodeDragEnd by rememberUpdatedState(onNodeDragEnd)
    rememberUpdatedState(onNodeDragCancel)
    val currentIsManualPlacementEnabled by rememberUpdatedState(isManualPlacementEnabled)
    val currentDraggingNodeId by rememberUpdatedState(draggingNodeId)
    val currentOnNoteDragStart by rememberUpdatedState(onNoteDragStart)
    val currentOnNoteDragEnd by rememberUpdatedState(onNoteDragEnd)
    rememberUpdatedState(draggingNoteId)

    // The node picked for the selected field, if any
    val selectedFieldNodeIds = remember(mappingState, selectedFieldKey) {
        // No selected field adds no highlight.
        if (selectedFieldKey == null) {
            emptySet()
        } else {
            // Only the chosen candidate of the first mapping with this key is highlighted. A field
            // with no chosen candidate gives an empty set.
            mappingState?.fieldMappings
                ?.firstOrNull { it.field.fieldKey == selectedFieldKey }
                ?.selectedCandidate?.nodeId
                ?.let { setOf(it) }
                ?: emptySet()
        }
    }

    val context = LocalContext.current
    val currentFieldNames by rememberUpdatedState(fieldNames)
    // Remembered per context, but it reads currentFieldNames, so new field names are seen without
    // rebuilding the lambda.
    val fieldDisplayName = remember(context) {
        { fieldKey: String -> currentFieldNames[fieldKey] ?: FieldDisplayRegistry.getDisplayName(context, fieldKey) }
    }
    val textMeasurer = rememberTextMeasurer()
    val noteLayouts = remember { NoteLayouts() }
    val density = LocalDensity.current
    // The router is fetched once for this composition, and the wire path cache is tied to that
    // router instance.
    val edgeRouter = remember { RouterProvider.getActiveRouter(context) }
    val wirePaths = remember(edgeRouter) { WirePaths() }

    // The effect resets the flag, which relaunches it with false and does nothing. Each
    // false-to-true change therefore calls onNoteHeightsChanged once.
    var noteHeightsChanged by remember { mutableStateOf(false) }
    LaunchedEffect(noteHeightsChanged) {
        if (noteHeightsChanged) {
            noteHeightsChanged = false
            onNoteHeightsChanged?.invoke()
        }
    }

    val colorScheme = MaterialTheme.colorScheme
    // Darkness is judged by surface luminance below 0.5.
    val isDark = colorScheme.surface.luminance() < 0.5f
    val canvasColor = graphCanvasColor()
    val colors = remember(colorScheme, isDark) {
        CanvasColors(
            isDark,
            GraphColors.palette(isDark),
            canvasColor,
            if (isDark) colorScheme.surfaceContainerHigh else colorScheme.surfaceContainerLowest,
            colorScheme.onSurface,
            colorScheme.onSurfaceVariant,
            colorScheme.surfaceContainerHighest,
            colorScheme.surfaceContainerHighest,
            colorScheme.primaryContainer,
            colorScheme.onPrimaryContainer,
            colorScheme.primary,
            colorScheme.outline,
            colorScheme.outlineVariant,
            colorScheme.errorContainer,
            colorScheme.onErrorContainer,
            colorScheme.surfaceContainer,
            colorScheme.surfaceContainerHighest,
            colorScheme.tertiaryContainer,
            colorScheme.onTertiaryContainer,
            DefaultShadowColor,
            colorScheme.primaryContainer,
            colorScheme.onPrimaryContainer,
            colorScheme.secondaryContainer,
            colorScheme.onSecondaryContainer,
            if (isDark) colorScheme.surfaceContainerHighest else colorScheme.surfaceContainerLowest,
        )
    }
    val paints = remember { GraphPaints() }

    val resources = LocalResources.current
    val openLabel = stringResource(R.string.sg_open)
    val inputsLabel = stringResource(R.string.sg_inputs)
    val outputsLabel = stringResource(R.string.sg_outputs)
    val addSocketLabel = stringResource(R.string.sg_add_socket)

    val subgraphsJson = remember(graph.subgraphs) {
        // A malformed subgraphs string yields null, which leaves no instance texts.
        graph.subgraphs?.let { runCatching { JSONObject(it) }.getOrNull() }
    }
    // Header texts for nodes that are instances of a known subgraph
    val instanceTexts = remember(subgraphsJson, graph.nodes, resources, openLabel) {
        if (subgraphsJson == null) {
            emptyMap()
        } else {
            graph.nodes
                .filter { it.isSubgraphInstance && subgraphsJson.has(it.classType) }
                .associate { node ->
                    var name: String? = SubgraphLevels.nameOf(subgraphsJson, node.classType)
                    val count = SubgraphLevels.nodeCount(subgraphsJson, node.classType)
                    // A subgraph name equal to the node title is dropped so the header doesn't
                    // repeat it.
                    if (name == node.title) name = null
                    // count both picks the plural form and fills the format argument.
                    val countText = resources.getQuantityString(R.plurals.sg_nodes_count, count, count)
                    val promoted = SubgraphLevels.promotedLabels(subgraphsJson, node.classType, node.inputs.keys)
                    node.id to InstanceText(openLabel, name, countText, promoted)
                }
        }
    }
    val currentInstanceTexts by rememberUpdatedState(instanceTexts)
    val currentOnOpenSubgraph by rememberUpdatedState(onOpenSubgraph)

    val iconSizePx = with(density) { 24.dp.toPx() }
    val icons = GraphIcons(
        rememberVectorPainter(Icons.Rounded.DoNotDisturbOn),
        rememberVectorPainter(Icons.Rounded.Block),
        rememberVectorPainter(Icons.Rounded.ExtensionOff),
        rememberVectorPainter(Icons.Rounded.Link),
        rememberVectorPainter(Icons.Rounded.Layers),
        rememberVectorPainter(Icons.Rounded.ChevronRight),
        rememberVectorPainter(Icons.AutoMirrored.Rounded.Login),
        rememberVectorPainter(Icons.AutoMirrored.Rounded.Logout),
        rememberVectorPainter(Icons.Rounded.Visibility),
    )
    val bypassedBadge = stringResource(R.string.node_bypassed_badge)
    // A fresh set on each composition. The effect below restarts only when its contents differ.
    val bypassedIds = graph.nodes.filter { it.isBypassed }.mapTo(HashSet()) { it.id }

    val bypassFades = remember { mutableStateMapOf<String, Animatable<Float, AnimationVector1D>>() }
    val bypassSpec = MaterialTheme.motionScheme.fastEffectsSpec<Float>()
    // These fades are children of the effect, so any change in the bypassed set cancels them
    // mid-way. A cancelled fade-out skips its removal, and the next run animates the same entry
    // again. A node already bypassed on first display also fades in from 0.
    LaunchedEffect(bypassedIds) {
        for (id in bypassedIds) {
            val fade = bypassFades.getOrPut(id) { Animatable(0f) }
            launch { fade.animateTo(1f, bypassSpec) }
        }
        for (id in bypassFades.keys.filter { it !in bypassedIds }) {
            val fade = bypassFades[id] ?: continue
            launch {
                fade.animateTo(0f, bypassSpec)
                // Once the entry is gone, offOf falls back to node.isBypassed.
                bypassFades.remove(id)
            }
        }
    }

    // How far a node shows as bypassed, from 0 (active) to 1 (bypassed)
    fun offOf(node: WorkflowNode): Float {
        // A bypassed level shows every node as fully bypassed and ignores per-node fades.
        if (levelBypassed) return 1f
        val fade = bypassFades[node.id]
        if (fade != null) return fade.value
        return if (node.isBypassed) 1f else 0f
    }

    val nodeStates = remember { mutableStateMapOf<String, AnimatedNodeState>() }
    val noteStates = remember { mutableStateMapOf<Int, AnimatedNoteState>() }
    val groupStates = remember { mutableStateMapOf<Int, AnimatedGroupState>() }
    val edgeStates = remember { mutableStateMapOf<EdgeKey, AnimatedEdgeState>() }
    // 350 ms with easing, or instant when changes aren't animated.
    val enterSpec: FiniteAnimationSpec<Float> =
        if (animateChanges) tween(durationMillis = 350, easing = FastOutSlowInEasing) else snap()

    val isConnecting = connectionModeState != null
    // Focus covers the selection (only in edit mode), the node being edited and the source node of
    // a pending connection.
    val focusNodeIds = buildSet {
        if (isEditMode) addAll(selectedNodeIds)
        if (editingNodeId != null) add(editingNodeId)
        connectionModeState?.sourceSlot?.nodeId?.let { add(it) }
    }
    var targetFocusIds by remember { mutableStateOf(focusNodeIds) }
    var fadingFocusIds by remember { mutableStateOf(focusNodeIds) }
    val focusFade = remember { Animatable(1f) }
    val focusSpec = MaterialTheme.motionScheme.fastEffectsSpec<Float>()
    // Target and fading sets start equal, so the first run returns early and the initial focus
    // shows at full strength.
    LaunchedEffect(focusNodeIds) {
        if (focusNodeIds == targetFocusIds) return@LaunchedEffect
        fadingFocusIds = targetFocusIds
        targetFocusIds = focusNodeIds
        // A change mid-fade restarts from 0, with the previous target as the fading set.
        focusFade.snapTo(0f)
        focusFade.animateTo(1f, focusSpec)
    }

    var detailLevel = rememberGraphDetailLevel(scale)
    // forceOverview overrides the zoom-based level.
    if (forceOverview) {
        detailLevel = GraphDetailLevel.OVERVIEW
    }
    // Starts at the current level's value so the first frame doesn't animate.
    val overviewProgress = remember { Animatable(if (detailLevel == GraphDetailLevel.OVERVIEW) 1f else 0f) }
    val spatialSpec = MaterialTheme.motionScheme.defaultSpatialSpec<Float>()
    LaunchedEffect(detailLevel) {
        val target = if (detailLevel == GraphDetailLevel.OVERVIEW) 1f else 0f
        if (animateChanges) {
            overviewProgress.animateTo(target, spatialSpec)
        } else {
            overviewProgress.snapTo(target)
        }
    }
    val currentDetailLevel by rememberUpdatedState(detailLevel)
    val currentOnZoomTo by rememberUpdatedState(onZoomTo)

    val labelTextPx = with(density) { 8.5.sp.toPx() }
    var pressedSlot by remember { mutableStateOf<SlotPosition?>(null) }
    val pressProgress = remember { Animatable(0f) }
    // Each new pressed slot restarts progress from 0. After release it stays at 0.
    LaunchedEffect(pressedSlot) {
        pressProgress.snapTo(0f)
        if (pressedSlot != null) pressProgress.animateTo(1f)
    }

    val dragLift = remember { Animatable(1f) }
    // Starting a node or note drag replays the lift from 0. Otherwise it is held at 1.
    LaunchedEffect(draggingNodeId, draggingNoteId) {
        if (draggingNodeId != null || draggingNoteId != null) {
            dragLift.snapTo(0f)
            dragLift.animateTo(1f)
        } else {
            dragLift.snapTo(1f)
        }
    }

    // Move and fade animations run in this scope rather than in the effects that start them. A new
    // node, note, group or edge list therefore doesn't cancel motion already under way. Each
    // Animatable still drops its own running animation when a newer one starts on it.
    val scope = rememberCoroutineScope()

    // Keyed on justDroppedNodeId too, so a drop triggers the snap even when graph.nodes compares
    // equal.
    LaunchedEffect(graph.nodes, justDroppedNodeId) {
        val liveIds = graph.nodes.map { it.id }.toSet()
        for (node in graph.nodes) {
            val existing = nodeStates[node.id]
            if (existing == null) {
                val created = AnimatedNodeState(
                    x = Animatable(node.x),
                    y = Animatable(node.y),
                    alpha = Animatable(if (appearInPlace) 1f else 0f),
                    nodeData = node,
                )
                nodeStates[node.id] = created
                scope.launch { created.alpha.animateTo(1f, enterSpec) }
            } else {
                existing.nodeData = node
                existing.isFadingOut = false
                // During a drag the state keeps the pre-drag position and the drag offset is added
                // on top. A dropped node snaps to its new spot instead of sliding back through the
                // whole drag.
                if (node.id == justDroppedNodeId) {
                    existing.x.snapTo(node.x)
                    existing.y.snapTo(node.y)
                } else {
                    scope.launch { existing.x.animateTo(node.x, enterSpec) }
                    scope.launch { existing.y.animateTo(node.y, enterSpec) }
                }
                scope.launch { existing.alpha.animateTo(1f, enterSpec) }
            }
        }
        // Iterates a copy because the launched fade-outs remove entries from this map.
        for ((id, state) in nodeStates.toList()) {
            // The isFadingOut flag keeps later runs from starting a second fade-out for the same
            // id.
            if (id !in liveIds && !state.isFadingOut) {
                state.isFadingOut = true
                // If the id returns before this fade ends, the new animateTo(1f) on the same
                // Animatable cancels this fade-out. The removal below then never runs and the
                // state is kept.
                scope.launch {
                    state.alpha.animateTo(0f, enterSpec)
                    nodeStates.remove(id)
                }
            }
        }
        // Lets the caller clear justDroppedNodeId. Until then the node is drawn straight at its
        // model position.
        if (justDroppedNodeId != null) onJustDroppedNodeRendered?.invoke()
    }

    LaunchedEffect(notes, justDroppedNoteId) {
        val liveIds = notes.map { it.id }.toSet()
        for (note in notes) {
            val existing = noteStates[note.id]
            if (existing == null) {
                val created = AnimatedNoteState(
                    x = Animatable(note.x),
                    y = Animatable(note.y),
                    alpha = Animatable(if (appearInPlace) 1f else 0f),
                    noteData = note,
                )
                noteStates[note.id] = created
                scope.launch { created.alpha.animateTo(1f, enterSpec) }
            } else {
                existing.noteData = note
                existing.isFadingOut = false
                if (note.id == justDroppedNoteId) {
                    existing.x.snapTo(note.x)
                    existing.y.snapTo(note.y)
                } else {
                    scope.launch { existing.x.animateTo(note.x, enterSpec) }
                    scope.launch { existing.y.animateTo(note.y, enterSpec) }
                }
                scope.launch { existing.alpha.animateTo(1f, enterSpec) }
            }
        }
        for ((id, state) in noteStates.toList()) {
            if (id !in liveIds && !state.isFadingOut) {
                state.isFadingOut = true
                scope.launch {
                    state.alpha.animateTo(0f, enterSpec)
                    noteStates.remove(id)
                }
            }
        }
        if (justDroppedNoteId != null) onJustDroppedNoteRendered?.invoke()
    }

    LaunchedEffect(renderedGroups) {
        val liveIds = renderedGroups.map { it.id }.toSet()
        for (group in renderedGroups) {
            val existing = groupStates[group.id]
            if (existing == null) {
                val created = AnimatedGroupState(
                    x = Animatable(group.x),
                    y = Animatable(group.y),
                    width = Animatable(group.width),
                    height = Animatable(group.height),
                    alpha = Animatable(if (appearInPlace) 1f else 0f),
                    groupData = group,
                )
                groupStates[group.id] = created
                scope.launch { created.alpha.animateTo(1f, enterSpec) }
            } else {
                existing.groupData = group
                existing.isFadingOut = false
                scope.launch { existing.x.animateTo(group.x, enterSpec) }
                scope.launch { existing.y.animateTo(group.y, enterSpec) }
                scope.launch { existing.width.animateTo(group.width, enterSpec) }
                scope.launch { existing.height.animateTo(group.height, enterSpec) }
                scope.launch { existing.alpha.animateTo(1f, enterSpec) }
            }
        }
        for ((id, state) in groupStates.toList()) {
            if (id !in liveIds && !state.isFadingOut) {
                state.isFadingOut = true
                scope.launch {
                    state.alpha.animateTo(0f, enterSpec)
                    groupStates.remove(id)
                }
            }
        }
    }

    LaunchedEffect(graph.edges) {
        val liveKeys = graph.edges.map {
            EdgeKey(it.sourceNodeId, it.sourceOutputIndex, it.targetNodeId, it.targetInputName)
        }.toSet()
        for (edge in graph.edges) {
            val key = EdgeKey(edge.sourceNodeId, edge.sourceOutputIndex, edge.targetNodeId, edge.targetInputName)
            val existing = edgeStates[key]
            if (existing == null) {
                val created = AnimatedEdgeState(
                    alpha = Animatable(if (appearInPlace) 1f else 0f),
                    edgeData = edge,
                )
                edgeStates[key] = created
                scope.launch { created.alpha.animateTo(1f, enterSpec) }
            } else {
                existing.edgeData = edge
                existing.isFadingOut = false
                scope.launch { existing.alpha.animateTo(1f, enterSpec) }
            }
        }
        for ((key, state) in edgeStates.toList()) {
            if (key !in liveKeys && !state.isFadingOut) {
                state.isFadingOut = true
                scope.launch {
                    state.alpha.animateTo(0f, enterSpec)
                    edgeStates.remove(key)
                }
            }
        }
    }

    data class NodeWithAlpha(val node: WorkflowNode, val alpha: Float)
    data class NoteWithAlpha(val note: WorkflowNote, val alpha: Float)
    data class GroupWithAlpha(val group: RenderedGroup, val alpha: Float)
    data class EdgeWithAlpha(val edge: WorkflowEdge, val alpha: Float)

    // Live members at their animated positions, followed by removed ones still fading out
    val nodeIds = graph.nodes.map { it.id }.toSet()
    val animatedNodes = buildList {
        for (node in graph.nodes) {
            val state = nodeStates[node.id]
            // A node whose state the effect hasn't created yet is skipped, so new nodes first
            // appear through their fade-in.
            if (state != null && !state.isFadingOut) {
                // Prefers the data stored by the last effect run, so drawn content changes in step
                // with the animation targets.
                val data = state.nodeData ?: node
                val (x, y) = when (node.id) {
                    justDroppedNodeId -> node.x to node.y
                    draggingNodeId -> (state.x.value + dragOffset.x) to (state.y.value + dragOffset.y)
                    else -> state.x.value to state.y.value
                }
                add(NodeWithAlpha(data.copy(x = x, y = y), state.alpha.value))
            }
        }
        // Removed nodes are added after live ones and so draw on top while they fade.
        for ((id, state) in nodeStates) {
            val data = state.nodeData
            if (id !in nodeIds && data != null) {
                add(NodeWithAlpha(data.copy(x = state.x.value, y = state.y.value), state.alpha.value))
            }
        }
    }

    val noteIds = notes.map { it.id }.toSet()
    val animatedNotes = buildList {
        for (note in notes) {
            val state = noteStates[note.id]
            if (state != null && !state.isFadingOut) {
                val data = state.noteData ?: note
                val (x, y) = when {
                    note.id == justDroppedNoteId -> note.x to note.y
                    note.id == draggingNoteId -> (state.x.value + dragOffset.x) to (state.y.value + dragOffset.y)
                    else -> state.x.value to state.y.value
                }
                add(NoteWithAlpha(data.copy(x = x, y = y), state.alpha.value))
            }
        }
        for ((id, state) in noteStates) {
            val data = state.noteData
            if (id !in noteIds && data != null) {
                add(NoteWithAlpha(data.copy(x = state.x.value, y = state.y.value), state.alpha.value))
            }
        }
    }

    val groupIds = renderedGroups.map { it.id }.toSet()
    // Live groups are rebuilt from their current group with animated geometry.
    val animatedGroups = buildList {
        for (group in renderedGroups) {
            val state = groupStates[group.id]
            if (state != null && !state.isFadingOut) {
                add(
                    GroupWithAlpha(
                        RenderedGroup(
                            group.group,
                            state.x.value,
                            state.y.value,
                            state.width.value,
                            state.height.value,
                        ),
                        state.alpha.value,
                    )
                )
            }
        }
        for ((id, state) in groupStates) {
            val data = state.groupData
            if (id !in groupIds && data != null) {
                add(
                    GroupWithAlpha(
                        data.copy(
                            x = state.x.value,
                            y = state.y.value,
                            width = state.width.value,
                            height = state.height.value,
                        ),
                        state.alpha.value,
                    )
                )
            }
        }
    }

    val edgeKeys = graph.edges.map {
        EdgeKey(it.sourceNodeId, it.sourceOutputIndex, it.targetNodeId, it.targetInputName)
    }.toSet()
    val animatedEdges = buildList {
        for (edge in graph.edges) {
            val state = edgeStates[EdgeKey(edge.sourceNodeId, edge.sourceOutputIndex, edge.targetNodeId, edge.targetInputName)]
            if (state != null && !state.isFadingOut) {
                add(EdgeWithAlpha(state.edgeData ?: edge, state.alpha.value))
            }
        }
        for ((key, state) in edgeStates) {
            val data = state.edgeData
            if (key !in edgeKeys && data != null) {
                add(EdgeWithAlpha(data, state.alpha.value))
            }
        }
    }

    val graphicsLayer = rememberGraphicsLayer()

    // Screen radius of a socket converted to graph units, never below the minimum nor above 60
    fun socketRadius(screenRadius: Float, minRadius: Float, scale: Float): Float =
        (screenRadius / scale).coerceIn(minRadius, 60f)

    // Measured in screen pixels; socketRadius converts it to graph units.
    val slotHitRadius = 30f

    val canvasModifier = modifier
        .pointerInput(isEditMode, isManualPlacementEnabled) {
            if (!isEditMode) return@pointerInput
            var draggedNodeId: String? = null
            var draggedNoteId: Int? = null
            detectDragGesturesAfterLongPress(
                onDragStart = { position ->
                    if (!currentIsManualPlacementEnabled) return@detectDragGesturesAfterLongPress
                    val graphPoint = (position - currentOffset) / currentScale
                    val note = currentNotes.lastOrNull {
                        graphPoint.x in it.x..(it.x + it.width) && graphPoint.y in it.y..(it.y + it.height)
                    }
                    if (note != null) {
                        draggedNoteId = note.id
                        currentOnNoteDragStart?.invoke(note.id)
                        return@detectDragGesturesAfterLongPress
                    }
                    val node = currentGraph.nodes.lastOrNull {
                        graphPoint.x in it.x..(it.x + it.width) && graphPoint.y in it.y..(it.y + it.height)
                    }
                    if (node != null) {
                        draggedNodeId = node.id
                        currentOnNodeDragStart?.invoke(node.id)
                    }
                },
                onDrag = { change, dragAmount ->
                    if (draggedNodeId == null && draggedNoteId == null) return@detectDragGesturesAfterLongPress
                    change.consume()
                    currentOnNodeDrag?.invoke(dragAmount / currentScale)
                },
                onDragEnd = {
                    if (draggedNoteId != null) currentOnNoteDragEnd?.invoke()
                    if (draggedNodeId != null) currentOnNodeDragEnd?.invoke()
                    draggedNodeId = null
                    draggedNoteId = null
                },
            )
        }
        .pointerInput(isEditMode, onOutputSlotLongPressed) {
            // Without a long-press callback, no press tracking is installed.
            if (!isEditMode || onOutputSlotLongPressed == null) return@pointerInput
            detectTapGestures(
                onPress = { position ->
                    if (currentDetailLevel == GraphDetailLevel.OVERVIEW) return@detectTapGestures
                    val graphPoint = (position - currentOffset) / currentScale
                    val radius = socketRadius(slotHitRadius, iconSizePx / 2f, currentScale)
                    val node = currentGraph.nodes.lastOrNull {
                        abs(graphPoint.x - (it.x + it.width)) <= radius && graphPoint.y in it.y..(it.y + it.height)
                    } ?: return@detectTapGestures
                    val index = ((graphPoint.y - node.y) / (radius * 2f)).toInt()
                    pressedSlot = SlotPosition(node.id, node.outputs.getOrNull(index)?.name.orEmpty(), true, index, Offset(node.x + node.width, node.y + WorkflowLayoutEngine.outputSlotY(node, index)), node.outputs.getOrNull(index)?.type)
                    tryAwaitRelease()
                    pressedSlot = null
                },
                onLongPress = { pressedSlot?.let(onOutputSlotLongPressed) },
            )
        }
        .pointerInput(isEditMode, onInputSlotLongPressed) {
            if (!isEditMode || onInputSlotLongPressed == null) return@pointerInput
            detectTapGestures(
                onPress = { position ->
                    if (currentDetailLevel == GraphDetailLevel.OVERVIEW || currentConnectionModeState != null) {
                        return@detectTapGestures
                    }
                    val graphPoint = (position - currentOffset) / currentScale
                    val radius = socketRadius(slotHitRadius, iconSizePx / 2f, currentScale)
                    val node = currentGraph.nodes.lastOrNull {
                        abs(graphPoint.x - it.x) <= radius && graphPoint.y in it.y..(it.y + it.height)
                    } ?: return@detectTapGestures
                    if (currentNodeDefinitions[node.classType] == null) return@detectTapGestures
                    val index = ((graphPoint.y - node.y) / (radius * 2f)).toInt()
                    val name = node.inputs.keys.elementAtOrNull(index) ?: return@detectTapGestures
                    pressedSlot = SlotPosition(node.id, name, false, 0, Offset(node.x, node.y + WorkflowLayoutEngine.rowCenterY(index)), null)
                    tryAwaitRelease()
                    pressedSlot = null
                },
                onLongPress = { pressedSlot?.let(onInputSlotLongPressed) },
            )
        }
        .pointerInput(onNodeTapped, onTapOutsideNodes, onOutputSlotTapped, onInputSlotTapped, onNoteTapped) {
            detectTapGestures(
                onDoubleTap = { position ->
                    val zoomTo = currentOnZoomTo ?: return@detectTapGestures
                    zoomTo(currentScale * 2f, position - (position - currentOffset) * 2f)
                },
                onTap = { position ->
                    val graphPoint = (position - currentOffset) / currentScale
                    val radius = socketRadius(slotHitRadius, iconSizePx / 2f, currentScale)
                    val node = currentGraph.nodes.lastOrNull {
                        // The hit box is widened by the socket radius on both sides, so taps on
                        // sockets on the left and right edges still find the node.
                        graphPoint.x in (it.x - radius)..(it.x + it.width + radius) &&
                            graphPoint.y in it.y..(it.y + it.height)
                    }
                    val pickTargets = currentValuePickTargets
                    if (pickTargets != null) {
                        pickTargets.firstOrNull { it.nodeId == node?.id }?.let { currentOnValuePicked?.invoke(it) }
                        return@detectTapGestures
                    }
                    if ((currentIsEditMode || currentConnectionModeState != null) && node != null &&
                        currentDetailLevel != GraphDetailLevel.OVERVIEW
                    ) {
                        val index = ((graphPoint.y - node.y) / (radius * 2f)).toInt()
                        // Outputs are tested before inputs, so on a node narrower than twice the
                        // radius the output side wins.
                        if (abs(graphPoint.x - (node.x + node.width)) <= radius) {
                            onOutputSlotTapped?.invoke(
                                SlotPosition(node.id, node.outputs.getOrNull(index)?.name.orEmpty(), true, index, Offset(node.x + node.width, node.y + WorkflowLayoutEngine.outputSlotY(node, index)), node.outputs.getOrNull(index)?.type)
                            )
                            return@detectTapGestures
                        }
                        // Inputs respond only on nodes whose type definition is known, and only
                        // for an index that has an input name.
                        if (abs(graphPoint.x - node.x) <= radius && currentNodeDefinitions.containsKey(node.classType)) {
                            val name = node.inputs.keys.elementAtOrNull(index)
                            if (name != null) {
                                onInputSlotTapped?.invoke(
                                    SlotPosition(node.id, name, false, 0, Offset(node.x, node.y + WorkflowLayoutEngine.rowCenterY(index)), null)
                                )
                                return@detectTapGestures
                            }
                        }
                    }
                    val note = currentNotes.lastOrNull {
                        graphPoint.x in it.x..(it.x + it.width) && graphPoint.y in it.y..(it.y + it.height)
                    }
                    if (note != null) {
                        onNoteTapped?.invoke(note.id)
                        return@detectTapGestures
                    }
                    when {
                        node == null -> onTapOutsideNodes?.invoke()
                        // In overview, tapping a subgraph instance opens it instead of reporting a
                        // node tap.
                        currentDetailLevel == GraphDetailLevel.OVERVIEW && node.id in currentInstanceTexts ->
                            currentOnOpenSubgraph?.invoke(node.id)
                        else -> onNodeTapped?.invoke(node.id)
                    }
                },
            )
        }
        .pointerInput(enableManualTransform) {
            if (!enableManualTransform) return@pointerInput
            detectTransformGestures { centroid, pan, zoom, _ ->
                if (currentDraggingNodeId != null) return@detectTransformGestures
                val newScale = currentScale * zoom
                // Same anchor rule as the double tap: zoom around the centroid, then add the pan.
                val newOffset = centroid - (centroid - currentOffset) * zoom + pan
                onTransform(newScale, newOffset)
            }
        }

    Canvas(modifier = canvasModifier) {
        val nodesById = animatedNodes.associateBy { it.node.id }
        val highlighted = highlightedNodeIds + selectedFieldNodeIds
        // This is the transform the touch handlers invert: screen = graph * scale + offset.
        withTransform({
            translate(offset.x, offset.y)
            scale(scale, scale, Offset.Zero)
        }) {
            // Draw order sets stacking: groups, then edges, then nodes, then notes on top.
            for (entry in animatedGroups) {
                val group = entry.group
                drawRect(
                    colors.outlineVariant,
                    Offset(group.x, group.y),
                    Size(group.width, group.height),
                    alpha = entry.alpha,
                )
            }
            for (entry in animatedEdges) {
                // An edge is drawn only while both of its end nodes are in the animated list.
                val source = nodesById[entry.edge.sourceNodeId]?.node ?: continue
                val target = nodesById[entry.edge.targetNodeId]?.node ?: continue
                drawLine(
                    colors.outline,
                    Offset(source.x + source.width, source.y),
                    Offset(target.x, target.y),
                    strokeWidth = 2f / scale,
                    alpha = entry.alpha,
                )
            }
            for (entry in animatedNodes) {
                val node = entry.node
                drawRect(
                    colors.nodeBackground,
                    Offset(node.x, node.y),
                    Size(node.width, node.height),
                    alpha = entry.alpha * (1f - 0.5f * offOf(node)),
                )
                if (node.id in targetFocusIds || node.id in highlighted || node.id in selectedNodeIds) {
                    drawRect(
                        colors.primary,
                        Offset(node.x, node.y),
                        Size(node.width, node.height),
                        alpha = entry.alpha * focusFade.value,
                        style = Stroke(2f / scale),
                    )
                }
                drawText(
                    textMeasurer,
                    node.title.orEmpty(),
                    Offset(node.x, node.y),
                    TextStyle(color = colors.nodeText, fontSize = labelTextPx.toSp()),
                )
            }
            for (entry in animatedNotes) {
                val note = entry.note
                drawRect(
                    colors.noteBackground,
                    Offset(note.x, note.y),
                    Size(note.width, note.height),
                    alpha = entry.alpha,
                )
            }
        }
    }
}
