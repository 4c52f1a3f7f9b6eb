/*
 * Renders a workflow graph on a Compose Canvas and turns touches on it into callbacks for the
 * caller. WorkflowGraphCanvas keeps one animation record per node, note, group and wire, and
 * reconciles those maps in effects whenever its inputs change. On each composition it builds lists
 * of members at their animated positions, including removed ones that are still fading out. A
 * stack of pointerInput handlers reads the latest graph, transform and callbacks through
 * rememberUpdatedState holders, while the Canvas hands everything to drawGraphCanvasLayers, which
 * draws the grid, blurred wires behind group and port-strip areas, groups, wires, nodes that
 * shrink into title blocks as the overview animation rises, notes, sockets and rings. Drawing a
 * note measures its height and writes it back onto the caller's note, raising a flag whose effect
 * reports the change; the public hit-test functions locate sockets in graph coordinates.
 */
package sh.hnet.comfychair.ui.components

import android.graphics.Paint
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.DefaultShadowColor
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp as lerpFloat
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch
import org.json.JSONObject
import sh.hnet.comfychair.R
import sh.hnet.comfychair.util.ConnectionValidator
import sh.hnet.comfychair.workflow.ConnectionDirection
import sh.hnet.comfychair.workflow.ConnectionModeState
import sh.hnet.comfychair.workflow.FieldDisplayRegistry
import sh.hnet.comfychair.workflow.GraphColors
import sh.hnet.comfychair.workflow.GraphDetailLevel
import sh.hnet.comfychair.workflow.InputValue
import sh.hnet.comfychair.workflow.NodeTypeDefinition
import sh.hnet.comfychair.workflow.RenderedGroup
import sh.hnet.comfychair.workflow.SlotPosition
import sh.hnet.comfychair.workflow.SubgraphLevels
import sh.hnet.comfychair.workflow.Subgraphs
import sh.hnet.comfychair.workflow.WorkflowEdge
import sh.hnet.comfychair.workflow.WorkflowGraph
import sh.hnet.comfychair.workflow.WorkflowLayoutEngine
import sh.hnet.comfychair.workflow.WorkflowMappingState
import sh.hnet.comfychair.workflow.WorkflowNode
import sh.hnet.comfychair.workflow.WorkflowNote
import sh.hnet.comfychair.workflow.changedInputNames
import sh.hnet.comfychair.workflow.getEffectiveDefault
import sh.hnet.comfychair.workflow.routing.EdgeRouter
import sh.hnet.comfychair.workflow.routing.RouterProvider

/**
 * Blur radius for the wire layer behind group and port-strip areas, before zoom and layer scaling.
 * At use it becomes GLASS_BLUR times zoom divided by GLASS_LAYER_SCALE, never below 0.5, so zoom 1
 * gives 5 and zoom 0.05 gives 0.25, which is raised to 0.5.
 */
private const val GLASS_BLUR = 10f
/**
 * Size divisor for the offscreen layer that holds the blurred wires: the layer is the canvas size
 * divided by this, at least 1 pixel per side, and playback scales it back up by the same factor.
 */
private const val GLASS_LAYER_SCALE = 2f

/** Whether the box [x], [y], [w], [h] reaches into the visible area bounded by [right], [left], [bottom], [top]. */
private fun onScreen(right: Float, left: Float, bottom: Float, top: Float, x: Float, y: Float, w: Float, h: Float): Boolean =
    x <= right && x + w >= left && y <= bottom && y + h >= top

/**
 * How far a node shows as bypassed, from 0 (active) to 1 (bypassed). A bypassed level
 * ([showSwitchedOff]) shows every node fully bypassed; otherwise a running fade wins over the flag.
 */
private fun offOf(
    showSwitchedOff: Boolean,
    amounts: SnapshotStateMap<String, Animatable<Float, AnimationVector1D>>,
    node: WorkflowNode,
): Float {
    if (showSwitchedOff) return 1f
    // A tracked fade takes precedence over the node's flag, so a node just switched back on still
    // reads its shrinking fade value until the fade reaches 0 and its entry is removed; a bypassed
    // node keeps its entry at 1 after its fade ends.
    amounts[node.id]?.let { return it.value }
    // Used when no fade is tracked, for example before the fade effect has seen a node that is
    // newly bypassed.
    return if (node.isBypassed) 1f else 0f
}

/** Screen radius of a socket converted to graph units, never below the minimum nor above 60. */
internal fun socketRadius(screenRadius: Float, minRadius: Float, scale: Float): Float =
    (screenRadius / scale).coerceIn(minRadius, 60f)

/** A drawn member with its animated opacity. */
private data class NodeWithAlpha(val node: WorkflowNode, val alpha: Float)
/**
 * Each wrapper is destructured as a pair in the draw pass, where an alpha of 0.01 or less means
 * the member is skipped.
 */
private data class NoteWithAlpha(val note: WorkflowNote, val alpha: Float)
private data class GroupWithAlpha(val group: RenderedGroup, val alpha: Float)
private data class EdgeWithAlpha(val edge: WorkflowEdge, val alpha: Float)

/** Background fill color that fits the current theme. */
@Composable
fun graphCanvasColor(): Color {
    val colorScheme = MaterialTheme.colorScheme
    // A surface below half luminance is treated as a dark theme; the composable makes the same
    // test when it chooses its dark or light canvas colors.
    return if (colorScheme.surface.luminance() < 0.5f) {
        colorScheme.surfaceContainerLowest
    } else {
        colorScheme.surfaceDim
    }
}

/** Drop shadow whose blur, offset and opacity grow with [scale] and [level]. */
private fun Paint.setElevationShadow(
    colors: CanvasColors,
    alpha: Float,
    scale: Float = 1f,
    level: Float = 1f,
) {
    // Shadow radius and downward shift scale with both scale and level, there is no horizontal
    // shift, and the shadow opacity scales with level: scale 1 and level 1 give radius 4, a 2-unit
    // drop and 30 percent of alpha, while level 0.5 gives radius 2, a 1-unit drop and 15 percent.
    // The paint's own color is the fill that casts the shadow.
    setShadowLayer(
        4f * scale * level,
        0f,
        scale * 2f * level,
        (colors.shadow.copy(alpha = alpha * 0.3f * level)).toArgb()
    )
}

/** Baseline that vertically centers text drawn with this paint on [centerY]. */
private fun Paint.baselineFor(centerY: Float): Float {
    // Ascent is negative and descent positive, so half their sum is the distance from the baseline
    // to the glyphs' middle; with ascent -20 and descent 6 the baseline lands at centerY plus 7.
    val fm = fontMetrics
    return centerY - (fm.ascent + fm.descent) / 2f
}

/**
 * Draws the graph with screen position equal to graph position times scale plus offset, and
 * reports gestures through the callbacks without changing the graph itself. The caller owns scale,
 * offset, selection and drag state and feeds the results of onTransform and the drag callbacks
 * back in as parameters. dragOffset is added to the dragged node or note until the drop, when
 * justDroppedNodeId or justDroppedNoteId makes the record snap and the matching rendered callback
 * fires. Notes are mutated here, since measured heights are written onto them.
 */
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
    val currentScale = rememberUpdatedState(scale)
    // Only the gesture handlers and hit-test callbacks use these holders; the draw pass takes the
    // plain parameters, which are current on every recomposition.
    val currentOffset = rememberUpdatedState(offset)
    val currentGraph = rememberUpdatedState(graph)
    val currentConnectionModeState = rememberUpdatedState(connectionModeState)
    val currentValuePickTargets = rememberUpdatedState(valuePickTargets)
    val currentOnValuePicked = rememberUpdatedState(onValuePicked)
    val currentIsEditMode = rememberUpdatedState(isEditMode)
    rememberUpdatedState(renderedGroups)
    val currentNotes = rememberUpdatedState(notes)
    val currentNodeDefinitions = rememberUpdatedState(nodeDefinitions)
    val currentOnNodeDragStart = rememberUpdatedState(onNodeDragStart)
    val currentOnNodeDrag = rememberUpdatedState(onNodeDrag)
    val currentOnNodeDragEnd = rememberUpdatedState(onNodeDragEnd)
    rememberUpdatedState(onNodeDragCancel)
    val currentIsManualPlacementEnabled = rememberUpdatedState(isManualPlacementEnabled)
    val currentDraggingNodeId = rememberUpdatedState(draggingNodeId)
    val currentOnNoteDragStart = rememberUpdatedState(onNoteDragStart)
    val currentOnNoteDragEnd = rememberUpdatedState(onNoteDragEnd)
    rememberUpdatedState(draggingNoteId)

    // The node picked for the selected field, if any
    val selectedFieldNodeIds = remember(mappingState, selectedFieldKey) {
        if (selectedFieldKey == null) {
            emptySet()
        } else {
            // Only the first mapping with the selected key counts; a mapping without a chosen
            // candidate, or no mapping state at all, highlights nothing.
            mappingState?.fieldMappings
                ?.firstOrNull { it.field.fieldKey == selectedFieldKey }
                ?.selectedCandidate?.nodeId
                ?.let { setOf(it) }
                ?: emptySet()
        }
    }

    val context = LocalContext.current
    val currentFieldNames by rememberUpdatedState(fieldNames)
    // The lambda is kept per context but reads the names through the delegated updated state, so a
    // new fieldNames map takes effect without rebuilding it; keys absent from the map fall back to
    // the registry's display name.
    val fieldDisplayName = remember(context) {
        { fieldKey: String -> currentFieldNames[fieldKey] ?: FieldDisplayRegistry.getDisplayName(context, fieldKey) }
    }
    val textMeasurer = rememberTextMeasurer()
    // One cache kept across recompositions and handed to drawNote, which lays out each note's
    // content through it.
    val noteLayouts = remember { NoteLayouts() }
    val density = LocalDensity.current
    // The active router is fetched once for the composable's lifetime; the wire path cache is tied
    // to that router object, and drawEdge passes the router along with the endpoints when it asks
    // the cache for a path.
    val edgeRouter = remember { RouterProvider.getActiveRouter(context) }
    val wirePaths = remember(edgeRouter) { WirePaths() }

    // The draw pass sets this to true when a note's measured height changes; each change of the
    // value restarts the effect, which receives both the callback and this holder.
    val noteHeightsChanged = remember { mutableStateOf(false) }
    LaunchedEffect(noteHeightsChanged.value) { noteHeightsChangedEffect(onNoteHeightsChanged, noteHeightsChanged) }

    val colorScheme = MaterialTheme.colorScheme
    val isDark = colorScheme.surface.luminance() < 0.5f
    val canvasColor = graphCanvasColor()
    // Arguments are positional, so their order must match the CanvasColors constructor. Two
    // entries take different surface tones in dark and light schemes, and the palette comes from
    // GraphColors for the same theme. The set is rebuilt only when the color scheme or darkness
    // changes.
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
    // The paints are shared and changed while drawing, such as color, text size and skew, so each
    // draw helper sets the properties it needs before it uses a paint.
    val paints = remember { GraphPaints() }

    val resources = LocalResources.current
    // Strings are resolved here because the draw scope cannot read composition locals; the draw
    // pass and the instance texts receive the plain strings.
    val openLabel = stringResource(R.string.sg_open)
    val inputsLabel = stringResource(R.string.sg_inputs)
    val outputsLabel = stringResource(R.string.sg_outputs)
    val addSocketLabel = stringResource(R.string.sg_add_socket)

    val subgraphsJson = remember(graph.subgraphs) {
        // A subgraph definition that fails to parse as JSON gives null, which leaves every node
        // without instance texts instead of failing composition.
        graph.subgraphs?.let { runCatching { JSONObject(it) }.getOrNull() }
    }
    // Header texts for nodes that are instances of a known subgraph
    val instanceTexts = remember(subgraphsJson, graph.nodes, resources, openLabel) {
        // Only subgraph instances whose class type names an entry in the parsed definitions get
        // texts; without definitions the map is empty.
        if (subgraphsJson == null) {
            emptyMap()
        } else {
            graph.nodes
                .filter { it.isSubgraphInstance && subgraphsJson.has(it.classType) }
                .associate { node ->
                    var name: String? = SubgraphLevels.nameOf(subgraphsJson, node.classType)
                    val count = SubgraphLevels.nodeCount(subgraphsJson, node.classType)
                    // A subgraph name equal to the node's title is dropped, so the open button
                    // does not repeat the title.
                    if (name == node.title) name = null
                    // The plural form is chosen from count and the same count is substituted into
                    // it, so 1 and 5 can use different wording.
                    val countText = resources.getQuantityString(R.plurals.sg_nodes_count, count, count)
                    // Promoted labels are computed against this node's own input names; drawNode
                    // looks up input labels by name in the instance text before falling back to
                    // the plain display name.
                    val promoted = SubgraphLevels.promotedLabels(subgraphsJson, node.classType, node.inputs.keys)
                    node.id to InstanceText(openLabel, name, countText, promoted)
                }
        }
    }
    // The tap handler reads the instance texts and the subgraph callback through these holders, so
    // its pointerInput does not restart when they change.
    val currentInstanceTexts = rememberUpdatedState(instanceTexts)
    val currentOnOpenSubgraph = rememberUpdatedState(onOpenSubgraph)

    // Icon size in pixels; half of it is passed to the slot handlers next to slotHitRadius.
    val iconSizePx = with(density) { 24.dp.toPx() }
    // Painters are remembered one by one, and the wrapper is rebuilt each composition; arguments
    // are positional and must follow the GraphIcons constructor order.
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
    // A new set is built each composition, but the effect below compares keys by equality, so it
    // restarts only when the set of bypassed ids changes.
    val bypassedIds = graph.nodes.filter { it.isBypassed }.mapTo(HashSet()) { it.id }

    val bypassFades = remember { mutableStateMapOf<String, Animatable<Float, AnimationVector1D>>() }
    val bypassSpec = MaterialTheme.motionScheme.fastEffectsSpec<Float>()
    // Newly bypassed nodes get a fade starting at 0 and rising to 1; nodes no longer bypassed fade
    // from their current value to 0 and then lose their entry, so offOf falls back to the node's
    // flag. A node bypassed at first composition also fades in from 0. Children are launched
    // inside the effect, so a restart cancels fades still running, and the next run starts them
    // again from their current value.
    LaunchedEffect(bypassedIds) {
        for (id in bypassedIds) {
            val fade = bypassFades.getOrPut(id) { Animatable(0f) }
            launch { fade.animateTo(1f, bypassSpec) }
        }
        for (id in bypassFades.keys.filter { it !in bypassedIds }) {
            val fade = bypassFades[id] ?: continue
            launch {
                fade.animateTo(0f, bypassSpec)
                bypassFades.remove(id)
            }
        }
    }

    // One animation record per member, keyed by node id, note id, group id and wire key; they are
    // snapshot state maps, so adding or removing a record recomposes the canvas.
    val nodeStates = remember { mutableStateMapOf<String, AnimatedNodeState>() }
    val noteStates = remember { mutableStateMapOf<Int, AnimatedNoteState>() }
    val groupStates = remember { mutableStateMapOf<Int, AnimatedGroupState>() }
    val edgeStates = remember { mutableStateMapOf<EdgeKey, AnimatedEdgeState>() }
    // Shared by the position, size and fade animations: a 350 ms ease when changes animate,
    // otherwise an immediate jump to the target.
    val enterSpec: FiniteAnimationSpec<Float> =
        if (animateChanges) tween(durationMillis = 350, easing = FastOutSlowInEasing) else snap()

    val isConnecting = connectionModeState != null
    // Nodes whose wires are emphasized: the edit selection in edit mode, the node being edited and
    // the source node of a pending connection.
    val focusNodeIds = buildSet {
        if (isEditMode) addAll(selectedNodeIds)
        if (editingNodeId != null) add(editingNodeId)
        connectionModeState?.sourceSlot?.nodeId?.let { add(it) }
    }
    // targetFocusIds holds the current focus set and fadingFocusIds the one before it; each wire's
    // emphasis is interpolated from the old set to the new one by focusFade, which starts at 1 so
    // the first frame shows the initial set without a fade.
    val targetFocusIds = remember { mutableStateOf(focusNodeIds) }
    val fadingFocusIds = remember { mutableStateOf(focusNodeIds) }
    val focusFade = remember { Animatable(1f) }
    val focusSpec = MaterialTheme.motionScheme.fastEffectsSpec<Float>()
    LaunchedEffect(focusNodeIds) {
        // An equal set, as on the first run where both holders already hold it, leaves the fade
        // alone.
        if (focusNodeIds == targetFocusIds.value) return@LaunchedEffect
        fadingFocusIds.value = targetFocusIds.value
        targetFocusIds.value = focusNodeIds
        // The old set becomes the starting point before the progress is reset to 0, so wires begin
        // the fade from the emphasis they already had.
        focusFade.snapTo(0f)
        focusFade.animateTo(1f, focusSpec)
    }

    // The detail level follows zoom with memory of the previous level; forceOverview overrides it
    // here but does not change what rememberGraphDetailLevel stores.
    var detailLevel = rememberGraphDetailLevel(scale)
    if (forceOverview) {
        detailLevel = GraphDetailLevel.OVERVIEW
    }
    // Progress 0 draws full nodes and 1 draws title blocks; it starts at the first level's value
    // so the first frame does not animate.
    val overviewProgress = remember { Animatable(if (detailLevel == GraphDetailLevel.OVERVIEW) 1f else 0f) }
    val spatialSpec = MaterialTheme.motionScheme.defaultSpatialSpec<Float>()
    // Each change of level moves the progress toward 0 or 1, with the spatial motion spec, or
    // instantly when changes are not animated.
    LaunchedEffect(detailLevel) {
        val target = if (detailLevel == GraphDetailLevel.OVERVIEW) 1f else 0f
        if (animateChanges) {
            overviewProgress.animateTo(target, spatialSpec)
        } else {
            overviewProgress.snapTo(target)
        }
    }
    // Hit testing reads the current level and the zoom callback through these holders.
    val currentDetailLevel = rememberUpdatedState(detailLevel)
    val currentOnZoomTo = rememberUpdatedState(onZoomTo)

    // Passed to the draw pass as the overview title size: divided by zoom it keeps block titles
    // near this on-screen size, capped at half the smallest node or note height.
    val labelTextPx = with(density) { 8.5.sp.toPx() }
    // The slot held by a long press; its ring grows while it is held and shrinks on release.
    val pressedSlot = remember { mutableStateOf<SlotPosition?>(null) }
    val pressProgress = remember { Animatable(0f) }
    // Each change of the pressed slot, including release to null, restarts the ring animation.
    LaunchedEffect(pressedSlot.value) { animateLongPressProgress(pressProgress, pressedSlot) }

    // A dragged node or note is drawn lifted, scaled up slightly about its centre.
    val dragLift = remember { Animatable(1f) }
    // Restarts when either dragged id changes, so picking up or dropping a node or note animates
    // the lift.
    LaunchedEffect(draggingNodeId, draggingNoteId) { animateDragScale(draggingNodeId, draggingNoteId, dragLift) }

    // Member animations are launched in this scope rather than in the reconciling effects, so they
    // are not cancelled when an effect restarts for the next graph change.
    val scope = rememberCoroutineScope()

    // Reconciles node records with the graph: new nodes appear at their position with a fade in,
    // or at full opacity when appearInPlace is set; existing nodes move to their new position;
    // missing nodes fade out and are then removed.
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
                // The fade-in runs from 0, or has nothing left to do when appearInPlace already
                // started it at 1.
                scope.launch { created.alpha.animateTo(1f, enterSpec) }
            } else {
                existing.nodeData = node
                existing.isFadingOut = false
                // The dropped node's drawn position already includes the drag offset, so its
                // record snaps to the new model position instead of sliding from where the drag
                // began.
                if (node.id == justDroppedNodeId) {
                    existing.x.snapTo(node.x)
                    existing.y.snapTo(node.y)
                } else {
                    scope.launch { existing.x.animateTo(node.x, enterSpec) }
                    scope.launch { existing.y.animateTo(node.y, enterSpec) }
                }
                // A new animateTo on the same Animatable cancels the running one, so a node that
                // reappears while fading out never reaches its removal step and fades back in.
                scope.launch { existing.alpha.animateTo(1f, enterSpec) }
            }
        }
        for ((id, state) in nodeStates.toList()) {
            // The fading flag keeps one fade-out per removal, even when the effect runs again
            // during the fade.
            if (id !in liveIds && !state.isFadingOut) {
                state.isFadingOut = true
                scope.launch {
                    state.alpha.animateTo(0f, enterSpec)
                    nodeStates.remove(id)
                }
            }
        }
        // Called after the snap, so the caller can clear the dropped id once the record matches
        // the drop.
        if (justDroppedNodeId != null) onJustDroppedNodeRendered?.invoke()
    }

    // Same reconciliation for notes, including the snap for a just-dropped note.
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

    // Groups animate position and size as well as opacity; they have no drop snap.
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
                // Position and size animate in separate coroutines, so a group that moves and
                // resizes does both at once.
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

    // Wires are identified by source node, output index, target node and input name, so a change
    // of any of these reads as one wire fading out and another fading in. Only opacity animates;
    // endpoints follow the nodes' animated positions.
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

    // Live members at their animated positions, followed by removed ones still fading out
    val nodeIds = graph.nodes.map { it.id }.toSet()
    // A node whose record the effect has not created yet, or whose record is still marked as
    // fading out, is left out for that frame.
    val animatedNodes = buildList {
        for (node in graph.nodes) {
            val state = nodeStates[node.id]
            if (state != null && !state.isFadingOut) {
                val data = state.nodeData ?: node
                // A just-dropped node is drawn at its model position, a dragged one at its
                // animated position plus the drag offset, any other at its animated position.
                val (x, y) = when (node.id) {
                    justDroppedNodeId -> node.x to node.y
                    draggingNodeId -> (state.x.value + dragOffset.x) to (state.y.value + dragOffset.y)
                    else -> state.x.value to state.y.value
                }
                add(NodeWithAlpha(data.copy(x = x, y = y), state.alpha.value))
            }
        }
        // Removed nodes keep their last data and stay drawn at their animated position until their
        // fade ends and the record is removed.
        for ((id, state) in nodeStates) {
            val data = state.nodeData
            if (id !in nodeIds && data != null) {
                add(NodeWithAlpha(data.copy(x = state.x.value, y = state.y.value), state.alpha.value))
            }
        }
    }

    val noteIds = notes.map { it.id }.toSet()
    // Notes follow the same rules as nodes, including the drag offset and the just-dropped
    // position.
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
    // Live groups are rebuilt from animated bounds around the caller's group data; removed ones
    // are copied from their last data.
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
    // Wire data comes from the record when set; removed wires keep drawing from their last data
    // while they fade.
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

    // Offscreen layer reused by the draw pass to record and blur the wires that cross groups and
    // port strips.
    val graphicsLayer = rememberGraphicsLayer()

    // Hit radius shared by every slot handler.
    val slotHitRadius = 30f

    val currentOnTransform = rememberUpdatedState(onTransform)
    // Each pointerInput restarts its handler only when one of its listed keys changes; every other
    // input reaches the handler through the State holders above.
    val canvasModifier = modifier
        .pointerInput(
            isEditMode, isManualPlacementEnabled,
            block = WorkflowGraphCanvasDragHandler(
                isEditMode, currentIsManualPlacementEnabled, currentOffset, currentScale, currentGraph, currentNotes,
                currentOnNodeDragStart, currentOnNoteDragStart, currentOnNodeDragEnd, currentOnNoteDragEnd, currentOnNodeDrag,
            ),
        )
        .pointerInput(
            isEditMode, onOutputSlotLongPressed,
            block = LongPressSlotHandler(
                isEditMode, onOutputSlotLongPressed, currentOffset, currentScale, currentDetailLevel, currentGraph,
                slotHitRadius, iconSizePx / 2f, pressedSlot,
            ),
        )
        .pointerInput(
            isEditMode, isFieldMappingMode, onInputSlotLongPressed,
            block = workflowGraphLongPressHandler(
                isEditMode || isFieldMappingMode, onInputSlotLongPressed, currentOffset, currentScale, currentDetailLevel, currentGraph,
                currentNodeDefinitions, currentConnectionModeState, slotHitRadius, iconSizePx / 2f, pressedSlot,
            ),
        )
        .pointerInput(
            onNodeTapped, onTapOutsideNodes, onOutputSlotTapped, onInputSlotTapped, onNoteTapped,
            block = WorkflowGraphPointerHandler(
                onNodeTapped, onTapOutsideNodes, onOutputSlotTapped, onInputSlotTapped, onNoteTapped,
                currentOffset, currentScale, currentGraph, currentConnectionModeState, currentIsEditMode, currentOnZoomTo,
                currentDetailLevel, currentNotes, density, currentValuePickTargets, currentOnOpenSubgraph,
                currentNodeDefinitions, slotHitRadius, iconSizePx / 2f, currentOnValuePicked, currentInstanceTexts,
            ),
        )
        .pointerInput(enableManualTransform) {
            // The transform handler is rebuilt whenever this block restarts and applied to the
            // pointer scope at once; the callback is read through its holder, so a new onTransform
            // lambda needs no restart.
            GraphTransformGestureHandler(enableManualTransform, currentDraggingNodeId, currentScale, currentOffset) { newScale, newOffset ->
                currentOnTransform.value(newScale, newOffset)
            }(this)
        }

    // Draw calls read the animated values, so the canvas redraws while any animation runs; the
    // pressed slot goes in both as a value for socket colors and as its holder for the growing
    // ring.
    Canvas(modifier = canvasModifier) {
        drawGraphCanvasLayers(
            connectionModeState, colors, density, scale, animatedNodes, animatedNotes, labelTextPx, overviewProgress,
            offset, focusFade, animatedEdges, animatedGroups, graphicsLayer, targetFocusIds, fadingFocusIds,
            edgeRouter, draggingNodeId, dragLift, wirePaths, showGrid, isEditMode, graph, notes, detailLevel,
            valuePickTargets, paints, inputsLabel, outputsLabel, addSocketLabel, icons, nodeDefinitions,
            isFieldMappingMode, selectedFieldNodeIds, highlightedNodeIds, isConnecting, selectedNodeIds, editingNodeId,
            nodeAttributeEdits, editableInputNames, fieldDisplayName, instanceTexts, shownOnInstance, bypassedBadge,
            levelBypassed, bypassFades, selectedNoteIds, draggingNoteId, textMeasurer, noteLayouts, noteHeightsChanged,
            pressedSlot.value, pressedSlot, pressProgress,
        )
    }
}


// Draws the whole graph: background grid, blurred wires crossing group and port-strip areas,
// groups, port strips, wires, nodes, notes, sockets and selection rings.
private fun DrawScope.drawGraphCanvasLayers(
    connectionMode: ConnectionModeState?,
    colors: CanvasColors,
    density: Density,
    zoom: Float,
    nodes: List<NodeWithAlpha>,
    notes: List<NoteWithAlpha>,
    maxTitleHeight: Float,
    blockAnimation: Animatable<Float, AnimationVector1D>,
    offset: Offset,
    wireAnimation: Animatable<Float, AnimationVector1D>,
    edges: List<EdgeWithAlpha>,
    groups: List<GroupWithAlpha>,
    layer: GraphicsLayer,
    raisedNodeIdsState: MutableState<Set<String>>,
    fadingFocusIds: MutableState<Set<String>>,
    router: EdgeRouter,
    draggingNodeId: String?,
    dragLift: Animatable<Float, AnimationVector1D>,
    paths: WirePaths,
    showGrid: Boolean,
    isEditMode: Boolean,
    graph: WorkflowGraph,
    sourceNotes: List<WorkflowNote>,
    detailLevel: GraphDetailLevel,
    highlightedSlots: List<SlotPosition>?,
    paints: GraphPaints,
    inputsLabel: String,
    outputsLabel: String,
    addSocketLabel: String,
    icons: GraphIcons,
    nodeDefinitions: Map<String, NodeTypeDefinition>,
    isSelectionMode: Boolean,
    selectedNodeIds: Set<String>,
    candidateNodeIds: Set<String>,
    isConnectionMode: Boolean,
    editSelectedNodeIds: Set<String>,
    focusedNodeId: String?,
    nodeValues: Map<String, Map<String, Any>>,
    focusedInputNames: Set<String>,
    valueLabel: (String) -> String,
    instanceTexts: Map<String, InstanceText>,
    shownOnInstance: Set<Pair<String, String>>,
    bypassedLabel: String?,
    showSwitchedOff: Boolean,
    switchedOffAmounts: SnapshotStateMap<String, Animatable<Float, AnimationVector1D>>,
    selectedNoteIds: Set<Int>,
    draggingNoteId: Int?,
    measurer: TextMeasurer,
    noteLayouts: NoteLayouts,
    notesChangedState: MutableState<Boolean>,
    pressedSlot: SlotPosition?,
    ringSlotState: MutableState<SlotPosition?>,
    ringAnimation: Animatable<Float, AnimationVector1D>,
) {
    // Nodes that own at least one valid target slot of the pending connection; they get the
    // candidate highlight.
    val validTargetNodeIds = connectionMode?.validTargetSlots?.map { it.nodeId }?.toSet() ?: emptySet()
    // Background fill in screen space, before the graph transform.
    drawRect(colors.canvas)
    // Graph units per density-independent pixel: at density 2.75 and zoom 0.5 one dp is 5.5 graph
    // units. Selection strokes, grid dots and the wire width floor use it to stay a fixed size on
    // screen.
    val unitScale = density.density / zoom
    val detailZoom = GraphDetailLevel.specZoom(zoom, density.density)
    // Without nodes or notes the maximum float is used, so only the zoomed label size limits the
    // title.
    val minNodeHeight = nodes.minOfOrNull { it.node.height } ?: Float.MAX_VALUE
    val minNoteHeight = notes.minOfOrNull { it.note.height } ?: Float.MAX_VALUE
    // Block title size: the label size divided by zoom, but never more than half the smallest node
    // or note height; a 17-pixel label at zoom 0.1 gives 170 units, limited to 100 when the
    // smallest node is 200 tall.
    val titleMaxHeight = min(maxTitleHeight / zoom, min(minNodeHeight, minNoteHeight) * 0.5f)
    val selectionStroke = unitScale * 2f
    // Clamped to 0..1 before it drives the block transition, whatever value the animation reports.
    val blockFraction = blockAnimation.value.coerceIn(0f, 1f)
    // Wires are routed between these animated nodes, so they follow moves, drags and fades.
    val nodesById = nodes.associate { it.node.id to it.node }

    // Visible area in graph coordinates, widened by a zoom-dependent margin.
    val margin = unitScale * 48f + 120f
    val leftScreen = -offset.x / zoom - margin
    val topScreen = -offset.y / zoom - margin
    val rightScreen = (size.width - offset.x) / zoom + margin
    val bottomScreen = (size.height - offset.y) / zoom + margin

    val wireProgress = wireAnimation.value
    // Wires touching raised nodes are drawn after the others.
    val (raisedEdges, otherEdges) = edges.partition { (edge) ->
        edge.sourceNodeId in raisedNodeIdsState.value || edge.targetNodeId in raisedNodeIdsState.value
    }
    // Raised wires are appended after the others, so within each list they draw on top; wires with
    // near-zero opacity or far off screen are dropped.
    val visibleEdges = (otherEdges + raisedEdges).filter { (edge, alpha) ->
        alpha > 0.01f && wireOnScreen(nodesById, rightScreen, leftScreen, bottomScreen, topScreen, edge)
    }
    // Subgraph port nodes are drawn as strips, not as nodes.
    val portNodes = nodes.filter { (node, alpha) -> alpha > 0.01f && SubgraphLevels.isPortNode(node) }

    // Areas (groups and port strips) whose crossing wires are blurred.
    val groupAreas = groups
        .filter { (group, alpha) ->
            alpha > 0.01f && onScreen(rightScreen, leftScreen, bottomScreen, topScreen, group.x, group.y, group.width, group.height)
        }
        .map { (group) ->
            val path = Path()
            // The corner radius matches the group fill, so the blur clip follows the drawn shape.
            path.addRoundRect(
                RoundRect(group.x, group.y, group.x + group.width, group.y + group.height, CornerRadius(40f, 40f))
            )
            group.group.memberNodeIds to path
        }
    val portAreas = portNodes.map { (node) ->
        val path = Path()
        val bounds = portStripBounds(node)
        // A capsule: the corner radius is half the strip's width.
        val radius = (bounds.right - bounds.left) / 2f
        path.addRoundRect(RoundRect(bounds, CornerRadius(radius, radius)))
        setOf(node.id) to path
    }
    val areas = groupAreas + portAreas
    // Bounds let inArea test node centres without path hit testing.
    val areaBounds = areas.map { it.second.getBounds() }

    // For each wire, the indices of the areas it passes through without belonging to them.
    val edgeAreas = visibleEdges.mapNotNull { (edge) ->
        val crossed = areas.indices.filter { index ->
            !inArea(areas, nodesById, areaBounds, edge.sourceNodeId, index) &&
                !inArea(areas, nodesById, areaBounds, edge.targetNodeId, index)
        }
        // The list holds every area neither end belongs to, whether or not the wire's path meets
        // it; clipping then limits drawing to the real overlap. With two areas and a wire leaving
        // a node in area 0, the list is [1]. Wires that belong to every area get no entry.
        if (crossed.isEmpty()) null else edge to crossed
    }.toMap()
    // True only when no visible wire has any area to pass through, for example when no group or
    // port strip is on screen; then the layer is neither recorded nor drawn.
    val noCrossing = edgeAreas.isEmpty()
    // Two lists: wires away from the current focus first, then wires touching it, drawn in that
    // order so focused wires stay on top.
    val edgeLayers = visibleEdges.partition { (edge) ->
        edge.sourceNodeId !in raisedNodeIdsState.value && edge.targetNodeId !in raisedNodeIdsState.value
    }.toList()

    if (!noCrossing) {
        // The blurred wires are recorded at half resolution.
        val layerSize = IntSize(
            (size.width / GLASS_LAYER_SCALE).toInt().coerceAtLeast(1),
            (size.height / GLASS_LAYER_SCALE).toInt().coerceAtLeast(1)
        )
        layer.record(this, layoutDirection, layerSize) {
            // Half scale is applied before the graph transform, so each wire lands at half its
            // screen position inside the smaller layer.
            withTransform({
                scale(0.5f, 0.5f, Offset.Zero)
                translate(offset.x, offset.y)
                scale(zoom, zoom, Offset.Zero)
            }) {
                // For each area only the wires that list it are drawn, clipped to its shape, in
                // the same focus order as the sharp wires.
                areas.forEachIndexed { index, (_, path) ->
                    clipPath(path) {
                        edgeLayers.forEach { layerEdges ->
                            layerEdges.forEach { (edge, alpha) ->
                                if (edgeAreas[edge]?.contains(index) == true) {
                                    drawWire(
                                        fadingFocusIds, raisedNodeIdsState, nodesById, colors, router, wireProgress,
                                        draggingNodeId, dragLift, paths, unitScale, edge, alpha
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // The blur grows with zoom so it looks the same in graph terms, and the layer's half size
        // halves it. The Decal tile mode leaves the area outside the layer clear.
        val blurRadius = (GLASS_BLUR * zoom / GLASS_LAYER_SCALE).coerceAtLeast(0.5f)
        layer.renderEffect = BlurEffect(blurRadius, blurRadius, TileMode.Decal)
    }

    // Everything below is drawn in graph coordinates.
    withTransform({
        translate(offset.x, offset.y)
        scale(zoom, zoom, Offset.Zero)
    }) {
        if (showGrid) {
            // Line grid every 80 units, with an 80-unit margin past each edge of the view.
            val gridColor = colors.outlineVariant
            val gridLeft = -offset.x / zoom - 80f
            val gridTop = -offset.y / zoom - 80f
            val gridRight = (size.width - offset.x) / zoom + 80f
            val gridBottom = (size.height - offset.y) / zoom + 80f
            // One screen pixel wide at any zoom.
            val lineWidth = 1f / zoom
            // Truncation toward zero can start a line right of gridLeft when gridLeft is negative,
            // for instance -380 starts at -320, which is still left of the view because of the
            // 80-unit margin.
            var x = (gridLeft / 80f).toInt() * 80f
            while (x <= gridRight) {
                drawLine(gridColor, Offset(x, gridTop), Offset(x, gridBottom), lineWidth)
                x += 80f
            }
            var y = (gridTop / 80f).toInt() * 80f
            while (y <= gridBottom) {
                drawLine(gridColor, Offset(gridLeft, y), Offset(gridRight, y), lineWidth)
                y += 80f
            }
        } else if (isEditMode && detailZoom >= 0.4f) {
            // Dot grid, drawn in one batch.
            var x = floor(-offset.x / zoom / 48f) * 48f
            val startY = floor(-offset.y / zoom / 48f) * 48f
            val endX = (size.width - offset.x) / zoom
            val endY = (size.height - offset.y) / zoom
            val points = ArrayList<Offset>()
            while (x <= endX) {
                var y = startY
                while (y <= endY) {
                    points.add(Offset(x, y))
                    y += 48f
                }
                x += 48f
            }
            drawPoints(points, PointMode.Points, colors.outlineVariant, unitScale, StrokeCap.Round)
        }

        // The layer was recorded at half resolution; undo the graph transform and scale it back up.
        withTransform({
            scale(1f / zoom, 1f / zoom, Offset.Zero)
            translate(-offset.x, -offset.y)
            scale(GLASS_LAYER_SCALE, GLASS_LAYER_SCALE, Offset.Zero)
        }) {
            if (!noCrossing) {
                drawLayer(layer)
            }
        }

        // Group fills sit over the blurred layer at 70 percent opacity, so the blurred wires show
        // through them.
        groups.forEach { (group, alpha) ->
            if (alpha > 0.01f && onScreen(rightScreen, leftScreen, bottomScreen, topScreen, group.x, group.y, group.width, group.height)) {
                drawGroupArea(group, colors, paints, alpha)
            }
        }

        // On an inputs node the strip shows its outputs; on an outputs node it shows its inputs,
        // typed by the unconnected slot or else by the node definition, and an unknown type stays
        // null.
        portNodes.forEach { (node, alpha) ->
            val isInputs = SubgraphLevels.isInputsNode(node)
            val slotTypes = if (isInputs) {
                node.outputs.map { it.type }
            } else {
                node.inputs.keys.map { name ->
                    (node.inputs[name] as? InputValue.UnconnectedSlot)?.slotType
                        ?: nodeDefinitions[node.classType]?.inputs?.firstOrNull { it.name == name }?.type
                }
            }
            val slotNames = if (isInputs) node.outputs.map { it.name } else node.inputs.keys.toList()
            drawPortStrip(
                node, if (isInputs) inputsLabel else outputsLabel, addSocketLabel, slotTypes, slotNames,
                colors, paints, icons, alpha, blockFraction
            )
        }

        // Wires that have no area entry are drawn sharp in full.
        edgeLayers.forEach { layerEdges ->
            layerEdges.forEach { (edge, alpha) ->
                if (!edgeAreas.containsKey(edge)) {
                    drawWire(
                        fadingFocusIds, raisedNodeIdsState, nodesById, colors, router, wireProgress,
                        draggingNodeId, dragLift, paths, unitScale, edge, alpha
                    )
                }
            }
            // Sharp wires are drawn only outside the areas they cross; the blurred layer covers the inside.
            layerEdges
                .filter { (edge) -> edgeAreas.containsKey(edge) }
                .groupBy { (edge) -> edgeAreas.getValue(edge) }
                .forEach { (crossed, areaEdges) ->
                    outsideAreas(areas, crossed) {
                        // Every wire in this batch lists the same areas, so one nested clip serves
                        // the whole batch.
                        areaEdges.forEach { (edge, alpha) ->
                            drawWire(
                                fadingFocusIds, raisedNodeIdsState, nodesById, colors, router, wireProgress,
                                draggingNodeId, dragLift, paths, unitScale, edge, alpha
                            )
                        }
                    }
                }
        }

        // Plates are drawn after the wires, so a growing plate covers the wire ends at the strip.
        portNodes.forEach { (node, alpha) ->
            drawPortStripBlock(node, colors, paints, icons, alpha, blockFraction)
        }

        // Input name to the color of the wire feeding it, per target node; if two wires feed the
        // same input, the later one sets the color.
        val inputColors = buildMap<String, MutableMap<String, Color>> {
            graph.edges.forEach { edge ->
                getOrPut(edge.targetNodeId) { LinkedHashMap() }[edge.targetInputName] = colors.slot(edge.slotType)
            }
        }
        // Outputs with at least one wire are drawn as filled sockets.
        val connectedOutputs = graph.edges.mapTo(HashSet()) { it.sourceNodeId to it.sourceOutputIndex }

        groups.forEach { (group, alpha) ->
            if (alpha > 0.01f && onScreen(rightScreen, leftScreen, bottomScreen, topScreen, group.x, group.y, group.width, group.height)) {
                // Group title chips fade out as nodes collapse into blocks, reaching zero at full
                // overview.
                drawGroupLabel(group, colors, paints, alpha, 1f - blockFraction)
            }
        }

        // Sorting by id gives a fixed stacking order, so a node fading out keeps its place among
        // the live ones. Port nodes and off-screen nodes are skipped.
        nodes.sortedBy { it.node.id }.forEach { (node, alpha) ->
            if (alpha > 0.01f && !SubgraphLevels.isPortNode(node) &&
                onScreen(rightScreen, leftScreen, bottomScreen, topScreen, node.x, node.y, node.width, node.height)
            ) {
                // The first matching case wins: in selection mode the selected node beats a
                // candidate, and in connection mode the source node is selected even when it is
                // also a valid target.
                val highlight = when {
                    isSelectionMode && node.id in selectedNodeIds -> NodeHighlightState.SELECTED
                    isSelectionMode && node.id in candidateNodeIds -> NodeHighlightState.CANDIDATE
                    isConnectionMode && node.id == connectionMode?.sourceSlot?.nodeId -> NodeHighlightState.SELECTED
                    isConnectionMode && node.id in validTargetNodeIds -> NodeHighlightState.CANDIDATE
                    isEditMode && node.id in editSelectedNodeIds -> NodeHighlightState.SELECTED
                    focusedNodeId == node.id -> NodeHighlightState.SELECTED
                    else -> NodeHighlightState.NONE
                }
                val values = nodeValues[node.id] ?: emptyMap()
                val definition = nodeDefinitions[node.classType]
                // The changed dot shows only outside edit and selection modes, and only when
                // changedInputNames reports at least one input for the node's edits.
                val hasChanges = !isEditMode && !isSelectionMode && values.isNotEmpty() &&
                    changedInputNames(node, definition, values).isNotEmpty()
                // A node counts as unknown only when definitions were loaded and none matches its
                // class type.
                val isUnknown = nodeDefinitions.isNotEmpty() && definition == null
                val isFocused = focusedNodeId == node.id
                val pulse = if (draggingNodeId == node.id) dragLift.value else 1f
                // Only the dragged node is scaled, by the lift animation about its own centre, so
                // drawNode and the title block grow in place.
                withTransform({
                    scale(pulse, pulse, Offset(node.x + node.width / 2f, node.y + node.height / 2f))
                }) {
                    // During the transition both layers draw: the full node while blockFraction is
                    // below 1, the title block over it once it is above 0.
                    if (blockFraction < 1f) {
                        drawNode(
                            node, colors, paints, icons, alpha, highlight, isUnknown, values, definition,
                            if (isFocused) focusedInputNames else emptySet(),
                            valueLabel,
                            inputColors[node.id] ?: emptyMap(),
                            graph.mappedFields,
                            hasChanges,
                            instanceTexts[node.id],
                            shownOnInstance.filter { it.first == node.id }.mapTo(HashSet()) { it.second },
                            offOf(showSwitchedOff, switchedOffAmounts, node),
                            if (node.isBypassed) bypassedLabel else null
                        )
                    }
                    if (blockFraction > 0f) {
                        // Block colors mirror the node header: error tones for a missing node, the
                        // instance frame, the palette tint or the neutral tint.
                        val (titleColor, onTitleColor) = titleBarColors(node, isUnknown, colors)
                        val offAmount = offOf(showSwitchedOff, switchedOffAmounts, node)
                        // Switched-off nodes blend their block title ink toward the outline tone.
                        val textColor = if (offAmount > 0f) lerp(onTitleColor, colors.outline, offAmount) else onTitleColor
                        // Subgraph instances get the subgraph glyph before the title and bypassed
                        // nodes the bypassed icon after it.
                        val subgraphIcon = if (node.isSubgraphInstance) icons.subgraph else null
                        val bypassedIcon = if (node.isBypassed) icons.bypassed else null
                        drawTitleSpread(
                            node.x, node.y, node.width, node.height, node.title, titleColor, textColor,
                            blockFraction, titleMaxHeight, colors, paints, alpha, subgraphIcon, bypassedIcon
                        )
                        // The block's own ring appears only once fully collapsed; before that
                        // drawNode draws the node's ring.
                        if (blockFraction >= 1f && highlight != NodeHighlightState.NONE) {
                            drawBlockSelection(
                                node.x, node.y, node.width, node.height, colors, alpha, selectionStroke,
                                highlight == NodeHighlightState.CANDIDATE
                            )
                        }
                    }
                }
            }
        }

        // Lookup of the caller's notes, whose heights receive the measurements below.
        val notesById = sourceNotes.associateBy { it.id }
        var notesResized = false
        notes.forEach { (note, alpha) ->
            if (alpha > 0.01f) {
                val sourceNote = notesById[note.id]
                // A note with no caller counterpart compares against 0.
                val previousHeight = sourceNote?.height ?: 0f
                val isSelected = note.id in selectedNoteIds
                // Height is at least 1 for the visibility test.
                val isVisible = onScreen(rightScreen, leftScreen, bottomScreen, topScreen, note.x, note.y, note.width, max(note.height, 1f))
                val pulse = if (draggingNoteId != null && draggingNoteId == note.id) dragLift.value else 1f
                withTransform({
                    scale(pulse, pulse, Offset(note.x + note.width / 2f, note.y + note.height / 2f))
                }) {
                    // Notes off screen still go through drawNote with drawing turned off, so their
                    // heights stay measured; visible notes skip it only once fully collapsed.
                    if (blockFraction < 1f || !isVisible) {
                        drawNote(note, colors, paints, alpha, isSelected, measurer, density, noteLayouts, isVisible)
                    }
                    if (blockFraction > 0f && isVisible) {
                        drawTitleSpread(
                            note.x, note.y, note.width, note.height, note.title, colors.note, colors.onNote,
                            blockFraction, titleMaxHeight, colors, paints, alpha
                        )
                        if (blockFraction >= 1f && isSelected) {
                            drawBlockSelection(note.x, note.y, note.width, note.height, colors, alpha, selectionStroke, false)
                        }
                    }
                }
                // Keep the source note in sync with the height measured while drawing.
                if (sourceNote != null && note.height != previousHeight) {
                    // drawNote stores the measured height on the animated copy, so the value is
                    // carried back to the caller's note here.
                    sourceNote.height = note.height
                    notesResized = true
                }
            }
        }
        if (notesResized) {
            // Set once per pass, however many notes changed; the effect keyed on this value
            // reports it.
            notesChangedState.value = true
        }

        // Sockets are drawn after nodes and notes, so they sit on top of node edges, and they
        // disappear once nodes are fully collapsed.
        if (blockFraction < 1f) {
            nodes.forEach { (node, alpha) ->
                if (alpha > 0.01f && onScreen(rightScreen, leftScreen, bottomScreen, topScreen, node.x, node.y, node.width, node.height)) {
                    // Socket size follows the drag lift, as socket positions do through
                    // scaleSocketPosition.
                    val pulse = if (node.id == draggingNodeId) dragLift.value else 1f
                    // Sockets above this height are hidden while the node collapses into a block.
                    val revealTop = (node.height - 64f) * blockFraction + 64f
                    val offAmount = offOf(showSwitchedOff, switchedOffAmounts, node)

                    node.outputs.forEachIndexed { index, slot ->
                        if (!(WorkflowLayoutEngine.outputSlotY(node, index) < revealTop)) {
                            // Socket centres are scaled with the drag lift like the node body they
                            // sit on.
                            val center = scaleSocketPosition(
                                node, node.x + node.width, node.y + WorkflowLayoutEngine.outputSlotY(node, index),
                                draggingNodeId, dragLift.value
                            )
                            // An output socket is active when it is the source of a connection
                            // started from an output, or when it is the slot held by a long press;
                            // active sockets use the primary color and are drawn filled.
                            val isActive = (isConnectionMode && connectionMode != null &&
                                connectionMode.direction == ConnectionDirection.OUTPUT_TO_INPUT &&
                                connectionMode.sourceSlot.nodeId == node.id &&
                                connectionMode.sourceSlot.slotIndex == index) ||
                                (pressedSlot != null && pressedSlot.nodeId == node.id &&
                                    pressedSlot.isOutput && pressedSlot.slotIndex == index)
                            // Add sockets exist only on port nodes and use the neutral color and a
                            // dashed ring.
                            val isAddSocket = SubgraphLevels.isPortNode(node) && SubgraphLevels.isAddSocket(slot.name)
                            val color = if (isActive) {
                                colors.primary
                            } else {
                                (if (isAddSocket) colors.onSurfaceVariant else colors.slot(slot.type))
                                    .switchedOff(offAmount, colors)
                            }
                            // Filled when active or when at least one wire leaves this output.
                            val isFilled = isActive || (node.id to index) in connectedOutputs
                            drawSocket(center, color, isFilled, colors, paints, alpha, pulse, isAddSocket)
                        }
                    }

                    // Inputs get a socket when wired, when an unconnected typed slot, or when
                    // valueType marks a literal row as linkable.
                    node.inputs.forEach { (key, value) ->
                        val valueType = when {
                            // At full detail, literal rows picked as value targets get a socket of
                            // their value type.
                            detailLevel == GraphDetailLevel.FULL && highlightedSlots != null &&
                                highlightedSlots.any { it.nodeId == node.id && it.slotName == key } ->
                                valueRowType(node, key, nodeDefinitions)
                            // In edit mode at full detail, a literal row gets a socket when no
                            // connection is pending, or during one only when it is a valid target
                            // or the source itself.
                            value is InputValue.Literal && isEditMode && detailLevel == GraphDetailLevel.FULL -> {
                                val isTarget = connectionMode?.validTargetSlots
                                    ?.any { it.nodeId == node.id && it.slotName == key } == true
                                val isSource = connectionMode?.sourceSlot
                                    ?.let { !it.isOutput && it.nodeId == node.id && it.slotName == key } == true
                                when {
                                    isTarget || isSource -> linkableValueType(node, key, nodeDefinitions)
                                    connectionMode == null -> valueRowType(node, key, nodeDefinitions)
                                    else -> null
                                }
                            }
                            else -> null
                        }
                        if ((value is InputValue.Connection || value is InputValue.UnconnectedSlot || valueType != null) &&
                            !(WorkflowLayoutEngine.inputSlotY(node, key) < revealTop)
                        ) {
                            // Input sockets sit on the node's left edge at the row given by
                            // inputSlotY.
                            val center = scaleSocketPosition(
                                node, node.x, node.y + WorkflowLayoutEngine.inputSlotY(node, key),
                                draggingNodeId, dragLift.value
                            )
                            val isActive = (isConnectionMode && connectionMode != null &&
                                connectionMode.direction == ConnectionDirection.INPUT_TO_OUTPUT &&
                                connectionMode.sourceSlot.nodeId == node.id &&
                                connectionMode.sourceSlot.slotName == key) ||
                                (pressedSlot != null && pressedSlot.nodeId == node.id &&
                                    !pressedSlot.isOutput && pressedSlot.slotName == key)
                            // Color precedence: the value type, then the unconnected slot's type,
                            // then the incoming wire's color, then the neutral tone.
                            val slotColor = when {
                                valueType != null -> colors.slot(valueType)
                                value is InputValue.UnconnectedSlot -> colors.slot(value.slotType)
                                else -> inputColors[node.id]?.get(key) ?: colors.onSurfaceVariant
                            }
                            val isAddSocket = SubgraphLevels.isPortNode(node) && SubgraphLevels.isAddSocket(key)
                            val color = if (isActive) {
                                colors.primary
                            } else {
                                (if (isAddSocket) colors.onSurfaceVariant else slotColor).switchedOff(offAmount, colors)
                            }
                            // Filled when active or wired; literal value sockets stay hollow.
                            val isFilled = isActive || value is InputValue.Connection
                            drawSocket(center, color, isFilled, colors, paints, alpha, pulse, isAddSocket)
                        }
                    }
                }
            }
        }

        // Rings are drawn last so nothing covers them.
        if (detailLevel == GraphDetailLevel.FULL && highlightedSlots != null) {
            // These ring positions use the caller's graph, not the animated copies, and the
            // input's socket row for the slot name; slots on nodes not in the graph are skipped.
            highlightedSlots.forEach { slot ->
                val node = graph.nodes.firstOrNull { it.id == slot.nodeId }
                if (node != null) {
                    // Radius 17 with a 6-unit stroke puts the ring's inner edge at 14, where the
                    // socket's halo ends.
                    drawCircle(
                        colors.primary, 17f,
                        Offset(node.x, node.y + WorkflowLayoutEngine.inputSlotY(node, slot.slotName)),
                        style = Stroke(width = 6f)
                    )
                }
            }
        }

        // Valid connection targets get a fixed ring; the long-press ring grows from radius 17 to
        // 41 as its progress goes from 0 to 1 and is hidden at 0.
        if (isEditMode && detailLevel == GraphDetailLevel.FULL) {
            connectionMode?.validTargetSlots?.forEach { slot ->
                drawCircle(colors.primary, 17f, slot.position, style = Stroke(width = 6f))
            }
            val ringSlot = ringSlotState.value
            if (ringSlot != null) {
                val ringProgress = ringAnimation.value
                if (ringProgress > 0f) {
                    drawCircle(colors.primary, 17f + ringProgress * 24f, ringSlot.position, style = Stroke(width = 6f))
                }
            }
        }
    }
}

// A wire's curve can reach beyond its two nodes, so the box tested for
// visibility is padded in proportion to the nodes' combined extent.
private fun wireOnScreen(
  nodes: Map<String, WorkflowNode>,
  viewRight: Float, viewLeft: Float, viewBottom: Float, viewTop: Float,
  edge: WorkflowEdge,
): Boolean {
  // A wire whose end node is not drawn is skipped.
  val source = nodes[edge.sourceNodeId] ?: return false
  val target = nodes[edge.targetNodeId] ?: return false
  val minX = kotlin.math.min(source.x, target.x)
  val maxX = kotlin.math.max(source.x + source.width, target.x + target.width)
  val minY = kotlin.math.min(source.y, target.y)
  val maxY = kotlin.math.max(source.y + source.height, target.y + target.height)
  val spanX = maxX - minX
  // Example: a source at 0,0 sized 200 by 100 and a target at 500,300 of the same size span 700 by
  // 400, so the margin is 1100 times 0.4 plus 100, or 540 units on each side.
  val margin = (spanX + maxY - minY) * 0.4f + 100f
  return onScreen(
    viewRight, viewLeft, viewBottom, viewTop,
    minX - margin, minY - margin, spanX + 2f * margin, maxY - minY + 2f * margin,
  )
}

// Blends the wire's emphasis between the two focus sets; the drawn width
// never drops below the emphasis width.
private fun DrawScope.drawWireUnclipped(
  nodes: Map<String, WorkflowNode>, colors: CanvasColors, router: EdgeRouter,
  focusProgress: Float, draggingNodeId: String?, dragLift: Animatable<Float, AnimationVector1D>,
  paths: WirePaths, zoomBoost: Float, edge: WorkflowEdge, alpha: Float,
  from: WireEmphasis, to: WireEmphasis,
) {
  // Recede and width move from the old set's emphasis to the new one's; at progress 0.5 a wire
  // going from WIRE_PLAIN to WIRE_RECEDED is halfway between the two.
  val recede = lerpFloat(from.recede, to.recede, focusProgress)
  val width = lerpFloat(from.width, to.width, focusProgress)
  // zoomBoost is graph units per dp, so 0.375 times width times it is 0.375 times width in dp on
  // screen; a width of 4 never draws thinner than 1.5 dp, and with 4 graph units per dp it widens
  // to 6.
  drawEdge(
    edge, nodes, colors, router, alpha, recede,
    kotlin.math.max(width, 0.375f * width * zoomBoost), draggingNodeId, dragLift.value, paths,
  )
}

/**
 * Draws one wire with its emphasis blended from the previous focus set to the current one; callers
 * run it inside whatever clip or layer applies.
 */
private fun DrawScope.drawWire(
  fromFocus: MutableState<Set<String>>, toFocus: MutableState<Set<String>>,
  nodes: Map<String, WorkflowNode>, colors: CanvasColors, router: EdgeRouter,
  focusProgress: Float, draggingNodeId: String?, dragLift: Animatable<Float, AnimationVector1D>,
  paths: WirePaths, zoomBoost: Float, edge: WorkflowEdge, alpha: Float,
) {
  // The first holder is the previous focus set and the second the current one, matching the
  // direction of focusProgress.
  drawWireUnclipped(
    nodes, colors, router, focusProgress, draggingNodeId, dragLift, paths, zoomBoost, edge, alpha,
    wireEmphasis(edge, fromFocus.value), wireEmphasis(edge, toFocus.value),
  )
}

// A node belongs to an area when the area lists it or when the node's
// centre lies inside the area's bounds.
private fun inArea(
  areas: List<Pair<Set<String>, Path>>, nodes: Map<String, WorkflowNode>,
  areaBounds: List<Rect>, nodeId: String, index: Int,
): Boolean {
  // Membership by listing comes first; a node that is not drawn is outside every area by centre.
  if (nodeId in areas[index].first) return true
  val node = nodes[nodeId] ?: return false
  // Only the centre counts, so a node straddling a group edge belongs to it when its middle is
  // inside the bounds.
  return areaBounds[index].contains(Offset(node.x + node.width / 2f, node.y + node.height / 2f))
}

// Runs [block] clipped to everything outside the listed areas, nesting
// one difference clip per area.
private fun DrawScope.outsideAreas(
  areas: List<Pair<Set<String>, Path>>, order: List<Int>, index: Int = 0,
  block: DrawScope.() -> Unit,
) {
  // Example: order [0, 2] clips away area 0, then area 2 inside that, and only then runs the
  // block, so drawing lands where neither area is.
  if (index == order.size) {
    block()
    return
  }
  clipPath(areas[order[index]].second, ClipOp.Difference) {
    outsideAreas(areas, order, index + 1, block)
  }
}

// The previous level is kept in a plain array so storing it does not
// trigger recomposition; it is handed to next() along with the zoom level.
@Composable
fun rememberGraphDetailLevel(scale: Float): GraphDetailLevel {
  // specZoom turns the scale and density into the zoom measure the levels are defined on.
  val density = LocalDensity.current.density
  val last = remember { arrayOfNulls<GraphDetailLevel>(1) }
  // The first call starts from FULL as the previous level.
  val level = GraphDetailLevel.next(GraphDetailLevel.specZoom(scale, density), last[0] ?: GraphDetailLevel.FULL)
  // Written during composition without notifying anyone, so the next composition sees this level
  // as the previous one.
  last[0] = level
  return level
}

// Title bar fill and ink: missing nodes use the error tones, subgraph
// instances the instance frame, active nodes their palette tint.
private fun titleBarColors(node: WorkflowNode, isMissing: Boolean, colors: CanvasColors): Pair<Color, Color> {
  // A missing node wins over an instance, and an instance over the palette; muted or bypassed
  // nodes get the neutral tint.
  if (isMissing) return colors.errorContainer to colors.onErrorContainer
  if (node.isSubgraphInstance) return colors.instanceFrame to colors.onInstanceFrame
  if (!node.isMuted && !node.isBypassed) {
    // A palette without a tint for this node falls back to the neutral tint.
    return (colors.palette.titleTintOf(node) ?: colors.neutralTint) to colors.onSurface
  }
  return colors.neutralTint to colors.onSurface
}

/**
 * Draws a node or note as a title block growing from header height to full height by spread, with
 * its title wrapped or ellipsized, an optional leading icon and an optional trailing icon. The
 * caller draws it over the full node during the transition, so at spread 0 it reduces to a 64-unit
 * title bar.
 */
private fun DrawScope.drawTitleSpread(
  left: Float, top: Float, width: Float, baseHeight: Float, title: String,
  color: Color, titleInk: Color, spread: Float, overviewTitleSize: Float,
  palette: CanvasColors, p: GraphPaints, alpha: Float,
  icon: VectorPainter? = null, trailingIcon: VectorPainter? = null,
) {
  // Nearly transparent blocks are skipped.
  if (alpha <= 0.01f) return
  // The bar grows from the 64-unit header toward the full height; at baseHeight 300 and spread 0.5
  // it is 182.
  val height = 64f + (baseHeight - 64f) * spread
  // Fully spread title bars on a light surface get the block's elevation
  // shadow; otherwise the bar is filled, its bottom corners shrinking as
  // the bar collapses.
  if (spread >= 1f && !palette.isDark) {
    p.shadow.color = color.copy(alpha = alpha).toArgb()
    p.shadow.setElevationShadow(palette, alpha)
    drawContext.canvas.nativeCanvas.drawRoundRect(
      left, top, left + width, top + baseHeight,
      32f, 32f, p.shadow,
    )
  } else {
    // The bottom corners round only in the last 32 units of growth: at height 182 of 300 they are
    // square, at 280 they have radius 12, at full height 32.
    val corner = kotlin.math.max(0f, 32f - (baseHeight - height))
    drawPath(
      path = Path().apply {
        addRoundRect(
          RoundRect(
            left, top, left + width, top + height,
            topLeftCornerRadius = CornerRadius(32f),
            topRightCornerRadius = CornerRadius(32f),
            bottomLeftCornerRadius = CornerRadius(corner),
            bottomRightCornerRadius = CornerRadius(corner),
          ),
        )
      },
      color = color.copy(alpha = alpha),
    )
  }
  // Text grows from 25 at spread 0 to the overview title size at spread 1.
  p.blockTitle.textSize = 25f + (overviewTitleSize - 25f) * spread
  p.blockTitle.color = titleInk.copy(alpha = alpha).toArgb()
  // Headers wrap a second line only when the bar has room for one;
  // otherwise the title ellipsizes on a single line. A leading and a
  // trailing icon each take their space from the text width.
  val iconSlot = if (icon == null) 0f else p.blockTitle.textSize + p.blockTitle.textSize * 0.4f
  val trailingSpan =
    if (trailingIcon == null) 0f else p.blockTitle.textSize * 1.2f + p.blockTitle.textSize * 0.4f
  // Both sides keep 24 units of padding; with text size 50 a leading icon takes 70 and a trailing
  // one 80 of the width.
  val textMaxWidth = width - 48f - iconSlot - trailingSpan
  // Two lines need two line spacings plus 48 units of padding inside the bar.
  val lines =
    if (height - 48f >= 2 * p.blockTitle.fontSpacing) {
      wrapTwoLines(title, textMaxWidth, p.blockTitle)
    } else {
      listOf(ellipsizeEnd(title, textMaxWidth, p.blockTitle))
    }
  // The first line is placed so the lines are centred as a group: two lines sit half a spacing
  // above and below the bar's middle.
  val firstY = top + height / 2f - (lines.size - 1) * p.blockTitle.fontSpacing / 2f
  if (icon != null) {
    // The leading icon is text-sized and centred on the first line.
    val size = p.blockTitle.textSize
    translate(left + 24f, firstY - size / 2f) {
      with(icon) { draw(Size(size, size), alpha, ColorFilter.tint(titleInk)) }
    }
  }
  lines.forEachIndexed { i, line ->
    drawContext.canvas.nativeCanvas.drawText(
      line, left + 24f + iconSlot,
      p.blockTitle.baselineFor(firstY + i * p.blockTitle.fontSpacing), p.blockTitle,
    )
  }
  if (trailingIcon != null) {
    // The trailing icon is 1.2 times the text size, centred on the bar rather than on the first
    // line, and tinted with the variant tone.
    val size = p.blockTitle.textSize * 1.2f
    translate(left + width - 24f - size, top + height / 2f - size / 2f) {
      with(trailingIcon) { draw(Size(size, size), alpha, ColorFilter.tint(palette.onSurfaceVariant)) }
    }
  }
}

// Fades a colour toward the outline tone by [off]; text fades toward the
// stronger outline, everything else toward the outline variant.
private fun Color.switchedOff(off: Float, palette: CanvasColors, text: Boolean = false): Color =
  if (off <= 0f) this else lerp(this, if (text) palette.outline else palette.outlineVariant, off)

// Selection ring around a block; dashed when the block is a candidate.
private fun DrawScope.drawBlockSelection(
  left: Float, top: Float, width: Float, height: Float,
  palette: CanvasColors, alpha: Float, minWidth: Float, candidate: Boolean,
) {
  // At least 6 units thick, or the caller's minimum when larger; the outset puts the ring's inner
  // edge 4 units off the block, with a corner radius that stays concentric with the block's 32.
  val strength = maxOf(6f, minWidth)
  val outset = strength / 2f + 4f
  // Candidates get dashes three strokes long with gaps of two.
  drawRoundRect(
    color = palette.primary.copy(alpha = alpha),
    topLeft = Offset(left - outset, top - outset),
    size = Size(width + 2 * outset, height + 2 * outset),
    cornerRadius = CornerRadius(32f + outset),
    style = androidx.compose.ui.graphics.drawscope.Stroke(
      width = strength,
      pathEffect = if (candidate) PathEffect.dashPathEffect(floatArrayOf(3f * strength, 2f * strength), 0f) else null,
    ),
  )
}

// Break a label into at most two lines by word; the overflow line ellipsizes.
private fun wrapTwoLines(text: String, maxWidth: Float, paint: Paint): List<String> {
  // Text that fits is returned unchanged as one line.
  if (paint.measureText(text) <= maxWidth) return listOf(text)
  // Runs of spaces do not produce empty words.
  val words = text.split(' ').filter { it.isNotEmpty() }
  var count = 0
  var line = ""
  for (word in words) {
    val candidate = if (line.isEmpty()) word else "$line $word"
    // Words are added while the joined line fits; for Load Checkpoint Model where only Load
    // Checkpoint fits, that is the first line and Model goes to the second, ellipsized if needed.
    if (paint.measureText(candidate) <= maxWidth) {
      line = candidate
      count++
    } else {
      break
    }
  }
  // When even the first word is too wide, the whole text is ellipsized onto one line.
  if (count == 0) return listOf(ellipsizeEnd(text, maxWidth, paint))
  val rest = words.drop(count).joinToString(" ")
  // An overflow line that ellipsizes to nothing is dropped, leaving one line.
  return listOf(line, ellipsizeEnd(rest, maxWidth, paint)).filter { it.isNotEmpty() }
}

// Colour helpers for node drawing: scale a colour's alpha, and switch a
// colour off for text or for marks.
private fun faded(color: Color, alpha: Float): Color = color.copy(alpha = color.alpha * alpha)

/**
 * Text blends toward the outline tone; offMark blends marks toward the outline variant instead.
 */
private fun offText(color: Color, off: Float, palette: CanvasColors): Color =
  color.switchedOff(off, palette, true)

private fun offMark(color: Color, off: Float, palette: CanvasColors): Color = color.switchedOff(off, palette)

// Node
private fun DrawScope.drawNode(
    node: WorkflowNode,
    colors: CanvasColors,
    paints: GraphPaints,
    icons: GraphIcons,
    alpha: Float,
    highlightState: NodeHighlightState,
    isMissing: Boolean,
    nodeEdits: Map<String, Any?>,
    nodeDefinition: NodeTypeDefinition?,
    editableInputNames: Set<String>,
    displayNameResolver: (String) -> String,
    inputWireColors: Map<String, Color>,
    mappedFields: Map<Pair<String, String>, String>,
    showChangedDot: Boolean,
    instance: InstanceText?,
    shownInputs: Set<String>,
    off: Float,
    bypassedLabel: String?
) {
    // Node bounds in graph units; the header occupies the top 64 units.
    val left = node.x
    val top = node.y
    val right = node.x + node.width
    val bottom = node.y + node.height

    // Header tint, title colour and the optional trailing state icon.
    val (paletteTint, titleInk, stateIcon) = when {
        instance != null -> when {
            node.isMuted -> Triple(colors.instanceFrame, colors.onInstanceFrame, icons.muted)
            node.isBypassed -> Triple(colors.instanceFrame, colors.onInstanceFrame, null)
            else -> Triple(colors.instanceFrame, colors.onInstanceFrame, null)
        }
        isMissing -> Triple(colors.errorContainer, colors.onErrorContainer, icons.missing)
        node.isMuted -> Triple(colors.neutralTint, colors.onSurface, icons.muted)
        node.isBypassed -> Triple(colors.neutralTint, colors.onSurface, null)
        else -> Triple(colors.palette.titleTintOf(node) ?: colors.neutralTint, colors.onSurface, null)
    }
    // Tint for the trailing state icon, matched to the header's own ink.
    val accent = if (instance != null) {
        colors.onInstanceFrame
    } else if (isMissing) {
        colors.onErrorContainer
    } else {
        colors.onSurfaceVariant
    }

    if (instance != null) {
        // An instance node is a frame around an inset body.
        if (colors.isDark) {
            drawRoundRect(
                color = faded(colors.instanceFrame, alpha),
                topLeft = Offset(left, top),
                size = Size(node.width, node.height),
                cornerRadius = CornerRadius(28f)
            )
        } else {
            // Light scheme: the frame is drawn with the elevation shadow.
            paints.shadow.color = faded(colors.instanceFrame, alpha).toArgb()
            paints.shadow.setElevationShadow(colors, alpha)
            drawContext.canvas.nativeCanvas.drawRoundRect(
                left, top, right, bottom, 28f, 28f, paints.shadow
            )
        }
        // The inset body leaves 8 units of frame at the sides and bottom and the full 64-unit
        // header on top.
        drawRoundRect(
            color = faded(colors.nodeBody, alpha),
            topLeft = Offset(left + 8f, top + 64f),
            size = Size(node.width - 16f, node.height - 64f - 8f),
            cornerRadius = CornerRadius(20f)
        )
    } else {
        if (colors.isDark) {
            drawRoundRect(
                color = faded(colors.nodeBody, alpha),
                topLeft = Offset(left, top),
                size = Size(node.width, node.height),
                cornerRadius = CornerRadius(32f)
            )
        } else {
            // Light scheme: the body is drawn with the elevation shadow.
            paints.shadow.color = faded(colors.nodeBody, alpha).toArgb()
            paints.shadow.setElevationShadow(colors, alpha)
            drawContext.canvas.nativeCanvas.drawRoundRect(
                left, top, right, bottom, 32f, 32f, paints.shadow
            )
        }
        // Header bar in the title tint, top corners rounded, flat bottom edge.
        val header = Path().apply {
            addRoundRect(
                RoundRect(
                    left, top, right, top + 64f,
                    topLeftCornerRadius = CornerRadius(32f), topRightCornerRadius = CornerRadius(32f),
                    bottomRightCornerRadius = CornerRadius.Zero, bottomLeftCornerRadius = CornerRadius.Zero
                )
            )
        }
        drawPath(header, faded(paletteTint, alpha))
    }

    val headerCenter = top + 32f
    // Instance titles start after the 32-unit glyph: at 24 plus 44 units from the left, 12 units
    // past the glyph's end.
    val leftInset = if (instance != null) 44f else 0f

    if (instance != null) {
        // The instance's leading subgraph glyph.
        val gx = left + 24f
        val gy = headerCenter - 16f
        translate(gx, gy) {
            with(icons.subgraph) { draw(Size(32f, 32f), alpha, ColorFilter.tint(titleInk)) }
        }
    }

    // Room kept after the title for the changed marker dot.
    val dotInset = if (showChangedDot) 24f else 0f

    // Bypassed-state label badge at the header's right.
    val badgePaint = paints.badge
    badgePaint.color = faded(colors.onSurfaceVariant, alpha).toArgb()
    // Badge width: 12 of padding, a 32-unit icon and 8 of gap before the text, then 18 after it.
    val bypassBadgeW = bypassedLabel?.let {
        badgePaint.measureText(it) + 52f + 18f
    }
    // Header space kept on the right: 40 for a state icon, and the badge plus 12 of gap.
    val bypassZone = (if (stateIcon != null) 40f else 0f) +
        (if (bypassBadgeW != null) bypassBadgeW + 12f else 0f)

    val titlePaint = paints.title
    titlePaint.color = faded(offText(titleInk, off, colors), alpha).toArgb()
    // Example: a 400-wide instance node with a changed dot and no icon or badge leaves 400 minus
    // 48, 44 and 24, or 284 units for its title.
    val titleMax = node.width - 48f - leftInset - dotInset - bypassZone
    val shownTitle = ellipsizeEnd(node.title, titleMax, titlePaint)
    val native = drawContext.canvas.nativeCanvas
    val titleStartX = left + 24f + leftInset
    native.drawText(
        shownTitle,
        titleStartX,
        titlePaint.baselineFor(headerCenter),
        titlePaint
    )
    if (showChangedDot) {
        // The dot's centre sits 12 units after the drawn title plus its radius of 6.
        drawCircle(
            color = faded(offMark(colors.primary, off, colors), alpha),
            radius = 6f,
            center = Offset(
                titleStartX + titlePaint.measureText(shownTitle) + 12f + 6f,
                headerCenter
            )
        )
    }

    // Trailing state icon (muted / missing) at the header's right.
    if (stateIcon != null) {
        // The state icon is 28 units square, 24 units in from the right edge and centred on the
        // header.
        val ix = right - 24f - 28f
        val iy = headerCenter - 14f
        translate(ix, iy) {
            with(stateIcon) { draw(Size(28f, 28f), alpha, ColorFilter.tint(accent)) }
        }
    }
    if (bypassedLabel != null && bypassBadgeW != null) {
        // The badge is right-aligned 24 units in from the edge and 44 units tall, a full capsule.
        val badgeLeft = right - 24f - bypassBadgeW
        drawRoundRect(
            color = faded(colors.nodeBody, alpha),
            topLeft = Offset(badgeLeft, headerCenter - 22f),
            size = Size(bypassBadgeW, 44f),
            cornerRadius = CornerRadius(22f)
        )
        // The bypassed symbol, drawn as a vector icon.
        val bx = badgeLeft + 12f
        val by = headerCenter - 16f
        translate(bx, by) {
            with(icons.bypassed) { draw(Size(32f, 32f), alpha, ColorFilter.tint(colors.onSurfaceVariant)) }
        }
        native.drawText(
            bypassedLabel,
            bx + 32f + 8f,
            badgePaint.baselineFor(headerCenter),
            badgePaint
        )
    }

    // Input rows: linked inputs show only their label; literal inputs show a label
    // plus a right-aligned value pill.
    val leftEdge = left + 20f
    val rightEdge = right - 20f
    // Rows are placed by their index among all inputs, literal or not, so every input keeps a row.
    node.inputs.entries.forEachIndexed { index, (inputName, inputValue) ->
        val rowCenter = top + WorkflowLayoutEngine.rowCenterY(index)
        val editableInput = inputName in editableInputNames
        val labelPaint = if (editableInput) paints.labelStrong else paints.label

        if (inputValue !is InputValue.Literal) {
            // Label tinted by the slot type or the incoming wire; editable inputs use primary.
            var wireColor = if (inputValue is InputValue.UnconnectedSlot) colors.slot(inputValue.slotType) else inputWireColors[inputName] ?: colors.onSurfaceVariant
            if (editableInput) {
                wireColor = colors.primary
            }
            labelPaint.color = faded(offText(wireColor, off, colors), alpha).toArgb()
            val shownLabel = instance?.labels?.get(inputName) ?: Subgraphs.displayName(inputName)
            // Linked labels may take up to half the node width less 20 units.
            native.drawText(ellipsizeEnd(shownLabel, node.width / 2f - 20f, labelPaint), leftEdge, labelPaint.baselineFor(rowCenter), labelPaint)
        } else {
            val inputDef = nodeDefinition?.inputs?.firstOrNull { it.name == inputName }
            // An empty-string literal is a cleared field and falls back to the definition's default.
            val serialized = inputValue.value?.takeIf { it != "" }
            // A null value without a definition stays null, so such a field shows no pill unless
            // it is edited or mapped.
            val resolved = if (serialized == null && inputDef != null) inputDef.getEffectiveDefault() else serialized
            val edit = nodeEdits[inputName]
            // An edit the caller holds for this input replaces the stored value.
            val edited = edit ?: resolved
            // Edits equal to the resolved value under the input type's rules, such as the string 5
            // against the number 5 for an INT input, do not count as changes.
            val fieldEdited = edit != null && !valuesEqual(edit, resolved, inputDef?.type.orEmpty())
            // A mapped field shows its linked name instead of the value.
            val mappedField = linkedFieldName(edited, node.id, inputName, mappedFields, displayNameResolver)
            // A linked name takes the pill's place; otherwise the value's text, or no pill when
            // there is no value.
            val pillValue = mappedField ?: edited?.let { formatPillValue(it) }
            val pillLeft: Float
            if (pillValue != null) {
                // Only an edited value that is not linked uses the stronger pill text.
                val pillPaint = if (fieldEdited && mappedField == null) paints.pillStrong else paints.pill
                val linkGlyph = if (mappedField != null) 26f else 0f
                // The pill text may use 60 percent of the node width, less the 20-unit edge, the
                // pill's 28 units of padding and the link glyph when present.
                val pillText = ellipsizeMiddle(
                    pillValue,
                    node.width * 0.6f - 20f - 28f - linkGlyph,
                    pillPaint
                )
                val pillW = pillPaint.measureText(pillText) + 28f + linkGlyph
                // Pills are right-aligned to the row's right edge and 32 units tall, centred on
                // the row.
                pillLeft = rightEdge - pillW
                val pillTop = rowCenter - 16f
                val (fillColor, fillText) = when {
                    // A linked pill blends toward the plain pill color as the node switches off.
                    mappedField != null -> lerp(colors.linkedPill, colors.pill, off) to offText(colors.onLinkedPill, off, colors)
                    fieldEdited -> colors.pill to offText(colors.primary, off, colors)
                    else -> colors.pill to offText(colors.onSurface, off, colors)
                }
                drawRoundRect(
                    color = faded(fillColor, alpha),
                    topLeft = Offset(pillLeft, pillTop),
                    size = Size(pillW, 32f),
                    cornerRadius = CornerRadius(16f)
                )
                var pillTextLeft = pillLeft + 14f
                if (mappedField != null) {
                    val linkTop = rowCenter - 10f
                    translate(pillTextLeft, linkTop) {
                        with(icons.link) { draw(Size(20f, 20f), alpha, ColorFilter.tint(fillText)) }
                    }
                    pillTextLeft += linkGlyph
                }
                pillPaint.color = faded(fillText, alpha).toArgb()
                native.drawText(pillText, pillTextLeft, pillPaint.baselineFor(rowCenter), pillPaint)
            } else {
                // Without a pill the label may run to the right edge.
                pillLeft = rightEdge
            }
            labelPaint.color = faded(offText(if (editableInput) colors.primary else colors.onSurfaceVariant, off, colors), alpha).toArgb()
            // Inputs in shownInputs get a marker icon after the label.
            val shown = inputName in shownInputs
            val shownMark = if (shown) 32f else 0f
            val shownLabel = instance?.labels?.get(inputName) ?: Subgraphs.displayName(inputName)
            // The label stops 16 units before the pill, less the room for the shown marker.
            val label = ellipsizeEnd(shownLabel, pillLeft - leftEdge - 16f - shownMark, labelPaint)
            native.drawText(label, leftEdge, labelPaint.baselineFor(rowCenter), labelPaint)
            if (shown) {
                // The marker follows the drawn label text with a 6-unit gap.
                val sx = labelPaint.measureText(label) + leftEdge + 6f
                val sy = rowCenter - 13f
                translate(sx, sy) {
                    with(icons.shown) { draw(Size(26f, 26f), alpha, ColorFilter.tint(offMark(colors.onSurfaceVariant, off, colors))) }
                }
            }
        }
    }

    // Output rows: name right-aligned to the right edge, tinted by the slot type.
    node.outputs.forEachIndexed { index, output ->
        val rowCenter = top + WorkflowLayoutEngine.outputSlotY(node, index)
        val outPaint = paints.label
        outPaint.color = faded(offText(colors.slot(output.type), off, colors), alpha).toArgb()
        val outLabel = ellipsizeEnd(output.name, node.width / 2f - 20f, outPaint)
        native.drawText(
            outLabel,
            rightEdge - outPaint.measureText(outLabel),
            outPaint.baselineFor(rowCenter),
            outPaint
        )
    }

    // Only instance nodes get the open button along their bottom.
    if (instance != null) {
        drawOpenButton(node, instance, colors, paints, icons, alpha)
    }

    // Highlight ring 7px outside the node edge - dashed for a candidate, solid otherwise.
    if (highlightState != NodeHighlightState.NONE) {
        // The corner radius 39 is the body's 32 plus the 7-unit outset, keeping the ring
        // concentric.
        drawRoundRect(
            color = faded(colors.primary, alpha),
            topLeft = Offset(left - 7f, top - 7f),
            size = Size(node.width + 14f, node.height + 14f),
            cornerRadius = CornerRadius(39f),
            style = Stroke(
                6f,
                pathEffect = if (highlightState == NodeHighlightState.CANDIDATE) {
                    PathEffect.dashPathEffect(floatArrayOf(18f, 12f), 0f)
                } else {
                    null
                }
            )
        )
    }
}

/**
 * Draws one socket: a halo in the canvas color, then a solid dot when connected or a hollow ring
 * otherwise, all sized by scale.
 */
private fun DrawScope.drawSocket(
    center: Offset,
    color: Color,
    connected: Boolean,
    colors: CanvasColors,
    p: GraphPaints,
    alpha: Float,
    scale: Float = 1f,
    dashed: Boolean = false,
) {
    val fill = 10f * scale       // radius of the solid dot
    val ring = 4f * scale        // ring thickness, and the connected halo
    val canvas = colors.canvas.copy(alpha = alpha)
    // At scale 1 the halo is 14 units, a 10-unit dot plus the 4-unit ring, filled with the canvas
    // color, which clears anything drawn under the socket.
    val haloR = fill + ring
    if (colors.isDark) {
        drawCircle(color = canvas, radius = haloR, center = center)
    } else {
        drawIntoCanvas { c ->
            p.shadow.color = canvas.toArgb()
            p.shadow.setElevationShadow(colors, alpha, scale)
            c.nativeCanvas.drawCircle(center.x, center.y, haloR, p.shadow)
        }
    }
    if (connected) {
        // Connected sockets are a solid dot in the socket color.
        drawCircle(color = color.copy(alpha = alpha), radius = fill, center = center)
    } else {
        // Unconnected: a body-filled dot with a ring in the socket color (dashed when [dashed]).
        drawCircle(color = colors.nodeBody.copy(alpha = alpha), radius = fill, center = center)
        // Add sockets get dashes 2.6 ring widths long with gaps of 1.6.
        val dash = if (dashed) PathEffect.dashPathEffect(
            floatArrayOf(ring * 2.6f, ring * 1.6f),
        ) else null
        // The stroke is centred 2 units inside the dot's edge at scale 1, so the 4-unit ring spans
        // radius 6 to 10 and ends flush with the dot.
        drawCircle(
            color = color.copy(alpha = alpha),
            radius = fill - ring / 2,
            center = center,
            style = Stroke(width = ring, pathEffect = dash),
        )
    }
}

/**
 * Fixed weights that drawWireUnclipped interpolates between as focus changes.
 */
private val WIRE_PLAIN = WireEmphasis(0f, 4f)
private val WIRE_FOCUSED = WireEmphasis(0f, 6f)
private val WIRE_RECEDED = WireEmphasis(1f, 4f)

/** Pick one wire's weight: plain until something is focused, then strongly differentiated. */
private fun wireEmphasis(edge: WorkflowEdge, focus: Set<String>): WireEmphasis = when {
    // With no focus every wire is plain; once something is focused, wires touching it are focused
    // and all others recede.
    focus.isEmpty() -> WIRE_PLAIN
    edge.sourceNodeId !in focus && edge.targetNodeId !in focus -> WIRE_RECEDED
    else -> WIRE_FOCUSED
}

/** One edge at [alpha], receding toward the outline color by [recede]. A drag
 *  scales both endpoints via [scaleSocketPosition]. [wirePaths] supplies a cached path when it
 *  has one; otherwise the [EdgeRouter] computes the route. */
private fun DrawScope.drawEdge(
    edge: WorkflowEdge,
    nodesById: Map<String, WorkflowNode>,
    colors: CanvasColors,
    router: EdgeRouter,
    alpha: Float = 1f,
    recede: Float = 0f,
    width: Float = 4f,
    draggingNodeId: String? = null,
    dragScale: Float = 1f,
    wirePaths: WirePaths? = null,
) {
    // A wire whose end node is not in the map draws nothing.
    val source = nodesById[edge.sourceNodeId] ?: return
    val target = nodesById[edge.targetNodeId] ?: return
    // Wires leave an output at the source's right edge and enter an input at the target's left
    // edge, with both ends moved along with a drag lift.
    val from = scaleSocketPosition(
        source, source.x + source.width,
        source.y + WorkflowLayoutEngine.outputSlotY(source, edge.sourceOutputIndex),
        draggingNodeId, dragScale,
    )
    val to = scaleSocketPosition(
        target, target.x, target.y + WorkflowLayoutEngine.inputSlotY(target, edge.targetInputName),
        draggingNodeId, dragScale,
    )
    // Open-end flags: an end on a subgraph's inputs or outputs node is not open.
    val fromOpen = !SubgraphLevels.isInputsNode(source)
    val toOpen = !SubgraphLevels.isOutputsNode(target)
    // The cache is tried first with the same router and end flags; a miss routes the wire
    // directly.
    val path = wirePaths?.get(router, from, to, fromOpen, toOpen)
        ?: router.computeRoute(from, to, fromOpen, toOpen).path
    // The tint fades toward the outline variant by recede, then takes the member opacity.
    val tint = lerp(colors.slot(edge.slotType), colors.outlineVariant, recede).copy(alpha = alpha)
    drawPath(
        path,
        tint,
        style = Stroke(width = width, cap = StrokeCap.Round),
    )
    // Each end gets a dot twice the stroke width across.
    drawCircle(tint, width, from)
    drawCircle(tint, width, to)
}

/** One group's fill area at [alpha]. */
private fun DrawScope.drawGroupArea(
    group: RenderedGroup,
    colors: CanvasColors,
    p: GraphPaints,
    alpha: Float = 1f,
) {
    // The fill is 70 percent of the member opacity.
    val tint = colors.groupArea.copy(alpha = 0.7f * alpha)
    if (colors.isDark) {
        drawRoundRect(
            color = tint,
            topLeft = Offset(group.x, group.y),
            size = Size(group.width, group.height),
            cornerRadius = CornerRadius(40f, 40f),
        )
    } else {
        // Lifted surface: no border; the shadow paint draws the fill with its drop shadow.
        p.shadow.color = tint.toArgb()
        // Half elevation level: shadow radius 2 and a 1-unit drop instead of 4 and 2.
        p.shadow.setElevationShadow(colors, alpha, level = 0.5f)
        drawIntoCanvas { c ->
            c.nativeCanvas.drawRoundRect(
                group.x, group.y, group.x + group.width, group.y + group.height,
                40f, 40f, p.shadow,
            )
        }
    }
}

/** One group's title chip at [alpha] times [chipAlpha]; nothing when [chipAlpha] is not
 *  positive or no part of the title fits. */
private fun DrawScope.drawGroupLabel(
    group: RenderedGroup,
    colors: CanvasColors,
    p: GraphPaints,
    alpha: Float = 1f,
    chipAlpha: Float = 1f,
) {
    if (chipAlpha <= 0f) return
    p.groupLabel.color = colors.onSurface.copy(alpha = alpha * chipAlpha).toArgb()
    val pad = 16f
    val chipH = 40f
    // Room for the chip's outer margin and inner padding on both sides.
    val labelText = ellipsizeEnd(group.title, group.width - 2 * pad - 2 * pad, p.groupLabel)
    if (labelText.isEmpty()) return
    // Example: a 300-wide group leaves 300 minus 64, or 236 units, for the title, and the chip is
    // the text width plus 32.
    val chipW = p.groupLabel.measureText(labelText) + pad + pad
    // The chip sits 16 units in from the group's top-left corner and is a capsule 40 units tall.
    val chipLeft = group.x + pad
    val chipTop = group.y + pad
    if (colors.isDark) {
        drawRoundRect(
            color = colors.groupChip.copy(alpha = alpha * chipAlpha),
            topLeft = Offset(chipLeft, chipTop),
            size = Size(chipW, chipH),
            cornerRadius = CornerRadius(chipH / 2, chipH / 2),
        )
    } else {
        // Lifted surface: a soft shadow under the chip, no border.
        p.shadow.color = colors.groupChip.copy(alpha = alpha * chipAlpha).toArgb()
        p.shadow.setElevationShadow(colors, alpha * chipAlpha)
        drawIntoCanvas { c ->
            c.nativeCanvas.drawRoundRect(
                chipLeft, chipTop, chipLeft + chipW, chipTop + chipH, chipH / 2, chipH / 2,
                p.shadow,
            )
        }
    }
    drawIntoCanvas { c ->
        val baseline = p.groupLabel.baselineFor(chipTop + chipH / 2)
        c.nativeCanvas.drawText(labelText, chipLeft + pad, baseline, p.groupLabel)
    }
}

/**
 * The socket at [socketX]/[socketY]; while [node] is the one being dragged, scaled by
 * [dragScale] about the node's center.
 */
private fun scaleSocketPosition(
    node: WorkflowNode,
    socketX: Float,
    socketY: Float,
    draggingNodeId: String?,
    dragScale: Float,
): Offset = if (node.id == draggingNodeId && dragScale != 1f) {
    // Example: a node at x 0 and 200 wide has its centre at 100, so its right socket at 200 moves
    // to 205 at scale 1.05.
    val cx = node.x + node.width / 2f
    val cy = node.y + node.height / 2f
    Offset(cx + (socketX - cx) * dragScale, cy + (socketY - cy) * dragScale)
} else {
    Offset(socketX, socketY)
}

private fun withAlpha(color: Color, factor: Float): Color =
    color.copy(alpha = color.alpha * factor)

/** Lay out the note's content (when [measurer], [density] and [layouts] are all given) and pin
 *  the note's height to it, then -- when [drawIt] -- draw the surface, the selection ring, the
 *  title and the content. */
private fun DrawScope.drawNote(
    note: WorkflowNote,
    colors: CanvasColors,
    p: GraphPaints,
    alpha: Float = 1f,
    isSelected: Boolean = false,
    measurer: TextMeasurer? = null,
    density: Density? = null,
    layouts: NoteLayouts? = null,
    drawIt: Boolean = true,
) {
    // Surface and ink take the member opacity; NoteColors below take the unfaded colors and get
    // the alpha when the content is drawn.
    val surface = withAlpha(colors.note, alpha)
    val body = withAlpha(colors.onNote, alpha)
    var height = note.height
    // Content colors: the text color, plus the note surface blended toward it for regions
    // and for emphasis.
    val noteColors = NoteColors(
        text = colors.onNote,
        codeBackground = lerp(colors.note, colors.onNote, 0.12f),
        rule = lerp(colors.note, colors.onNote, 0.35f),
    )
    // Geometry first: size the note to its markdown layout from its width and write the
    // measured height onto the note. Runs every pass, independent of [drawIt].
    val layout = if (measurer != null && density != null && layouts != null) {
        // Content is laid out 32 units narrower than the note, 16 on each side, matching where it
        // is drawn.
        val laidOut = layouts.layout(
            content = note.content,
            width = note.width - 32f,
            colors = noteColors,
            fontSize = with(density) { 22f.toSp() },
            lineHeight = with(density) { 27f.toSp() },
            textMeasurer = measurer,
            density = density,
        )
        // Height is the 64-unit header, 16 units above and 16 below the content, plus the content:
        // 96 plus 150 makes 246.
        height = 96f + laidOut.height
        // The measured height is written onto the note passed in; the draw pass copies it back to
        // the caller's note.
        if (note.height != height) note.height = height
        laidOut
    } else {
        null
    }
    // Measurement is done; the rest is drawing only.
    if (!drawIt) return
    val radius = 32f
    if (colors.isDark) {
        drawRoundRect(
            color = surface,
            topLeft = Offset(note.x, note.y),
            size = androidx.compose.ui.geometry.Size(note.width, height),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(radius, radius),
        )
    } else {
        p.shadow.color = surface.toArgb()
        p.shadow.setElevationShadow(colors, alpha)
        drawIntoCanvas { c ->
            c.nativeCanvas.drawRoundRect(
                note.x, note.y, note.x + note.width, note.y + height,
                radius, radius, p.shadow,
            )
        }
    }
    // Selected: a thick ring just outside the frame.
    if (isSelected) {
        // The ring sits 7 units outside the note with a matching corner radius.
        drawRoundRect(
            color = withAlpha(colors.primary, alpha),
            topLeft = Offset(note.x - 7f, note.y - 7f),
            size = Size(note.width + 14f, height + 14f),
            cornerRadius = CornerRadius(radius + 7f, radius + 7f),
            style = Stroke(width = 6f),
        )
    }
    // Header: the note's title.
    val bodyArgb = body.toArgb()
    drawIntoCanvas { c ->
        p.noteTitle.color = bodyArgb
        // The title fits in the width less 24 units on each side and is centred on the 64-unit
        // header.
        val title = ellipsizeEnd(note.title, note.width - 48f, p.noteTitle)
        c.nativeCanvas.drawText(
            title, note.x + 24f, p.noteTitle.baselineFor(note.y + 32f),
            p.noteTitle,
        )
    }
    // Body: the laid-out content below the header, or plain lines when there is no layout.
    if (layout != null) {
        drawNoteContent(
            layout, note.x + 16f, note.y + 64f + 16f,
            noteColors, alpha,
        )
    } else {
        // Without a layout, each source line is drawn on its own row, 24 units apart, each
        // ellipsized to the content width.
        val paint = Paint().apply {
            color = bodyArgb
            textSize = 20f
            isAntiAlias = true
        }
        drawIntoCanvas { c ->
            var ty = note.y + 64f + 28f
            for (line in note.content.lines()) {
                c.nativeCanvas.drawText(
                    ellipsizeEnd(line, note.width - 32f, paint), note.x + 16f, ty,
                    paint,
                )
                ty += 24f
            }
        }
    }
}

/**
 * Single ellipsis character added by both truncation helpers.
 */
private const val ELLIPSIS = "…"

/** A generous estimate of how many characters fit in [maxWidth] at [paint]'s text size,
 *  at least 1. */
private fun fittingChars(maxWidth: Float, paint: Paint): Int =
    (maxWidth / (paint.textSize * 0.2f)).toInt().coerceAtLeast(1)

/** Truncate [text] to [maxWidth] ending in "…", or "" when nothing fits. */
private fun ellipsizeEnd(text: String, maxWidth: Float, paint: Paint): String {
    // Example: width 200 at text size 20 allows up to 50 characters; a text at most that long that
    // measures within the width is returned as is.
    val guess = fittingChars(maxWidth, paint)
    if (text.length <= guess && paint.measureText(text) <= maxWidth) return text
    // Binary-search the longest prefix that fits beside the ellipsis.
    val budget = maxWidth - paint.measureText(ELLIPSIS)
    var lo = 0
    // The search never tries more characters than the estimate.
    var hi = minOf(text.length, guess)
    while (lo < hi) {
        // Rounding mid up makes lo advance on success, so the loop always ends, with lo as the
        // longest fitting prefix length.
        val mid = (lo + hi + 1) / 2
        if (paint.measureText(text, 0, mid) <= budget) lo = mid else hi = mid - 1
    }
    // When no character fits beside the ellipsis the result is empty, which the group label and
    // open button test for.
    if (lo == 0) return ""
    // Trailing spaces before the ellipsis are removed.
    return text.substring(0, lo).trimEnd() + ELLIPSIS
}

/** Truncate the middle with "…", keeping both ends. Starts from the [fittingChars]
 *  estimate and verifies against the real measurement. */
private fun ellipsizeMiddle(text: String, maxWidth: Float, paint: Paint): String {
    // Same estimate and fast path as ellipsizeEnd.
    val guess = fittingChars(maxWidth, paint)
    if (text.length <= guess && paint.measureText(text) <= maxWidth) return text
    // Grow the kept piece (left + right halves, the left one larger when odd) while it fits.
    fun piece(keep: Int) = text.substring(0, (keep + 1) / 2).trimEnd() +
        ELLIPSIS + text.substring(text.length - keep / 2).trimStart()
    var lo = 0
    // At least one character is always dropped, and the search stays within the estimate.
    var hi = minOf(text.length - 1, guess)
    while (lo < hi) {
        val mid = (lo + hi + 1) / 2
        // Example: keeping 5 of abcdefghij gives abc…ij, three from the left and two from the
        // right.
        if (paint.measureText(piece(mid)) <= maxWidth) lo = mid else hi = mid - 1
    }
    // A piece keeping one character or none is replaced by the ellipsis alone.
    return if (lo <= 1) ELLIPSIS else piece(lo) // bare "…" when no longer piece fits
}

/** Display name of the field a value is linked to: a `{{field}}` placeholder in the value,
 * else the mapped field of the input; null if neither. */
private fun linkedFieldName(
    value: Any?,
    nodeId: String,
    inputName: String,
    mappedFields: Map<Pair<String, String>, String>,
    displayNameResolver: (String) -> String
): String? {
    // A value that is exactly one placeholder such as {{seed}} names the field seed; text around
    // it, or a non-string, falls back to the caller's mapping for this node and input. A
    // placeholder wins over a mapping.
    val field = (value as? String)?.let { Regex("""\{\{(\w+)\}\}""").matchEntire(it)?.groupValues?.get(1) }
        ?: mappedFields[Pair(nodeId, inputName)]
    // The name goes through the resolver, so the pill shows the display name.
    return field?.let { displayNameResolver(it) }
}

/** Renders a literal value for a pill: strings collapse whitespace to one line. */
private fun formatPillValue(value: Any): String =
    if (value is String) value.replace(Regex("\\s+"), " ").trim() else value.toString()

/** Equality that tolerates JSON numbers parsing as Int where the primitive is Float (and
 * vice versa) and numeric strings converting losslessly. Everything else falls back to plain
 * equals. */
private fun valuesEqual(a: Any?, b: Any?, type: String): Boolean {
    // Equal objects short-circuit; a null against a non-null is never equal.
    if (a == b) return true
    if (a == null || b == null) return false
    return when (type) {
        "INT" -> {
            // Numbers truncate to Int and strings must parse as whole numbers: 5 and the string 5
            // match, but the string 5.0 parses to nothing and does not.
            val ai = when (a) { is Number -> a.toInt(); is String -> a.toIntOrNull(); else -> null }
            val bi = when (b) { is Number -> b.toInt(); is String -> b.toIntOrNull(); else -> null }
            ai != null && bi != null && ai == bi
        }
        "FLOAT" -> {
            // Numbers widen to Double and strings parse as decimals, so 1 and 1.0, or the string
            // 1.5 and 1.5, match.
            val ad = when (a) { is Number -> a.toDouble(); is String -> a.toDoubleOrNull(); else -> null }
            val bd = when (b) { is Number -> b.toDouble(); is String -> b.toDoubleOrNull(); else -> null }
            ad != null && bd != null && ad == bd
        }
        else -> a == b
    }
}

// ── Hit testing ──────────────────────────────────────────────────────

fun findOutputSlotAt(
    graphX: Float, graphY: Float,
    nodes: List<WorkflowNode>,
    slotHitRadius: Float
): SlotPosition? {
    // Squared distances avoid a square root; a socket within the radius replaces the best so far
    // when it is no farther, so on a tie the later node or output wins.
    var best: SlotPosition? = null
    var bestDistSq = slotHitRadius * slotHitRadius
    for (node in nodes) {
        // Output sockets sit on the node's right edge at their row's y.
        val outX = node.x + node.width
        node.outputs.forEachIndexed { index, out ->
            val slotPoint = Offset(outX, node.y + WorkflowLayoutEngine.outputSlotY(node, index))
            val dx = graphX - slotPoint.x
            val dy = graphY - slotPoint.y
            val distSq = dx * dx + dy * dy
            if (distSq <= bestDistSq) {
                bestDistSq = distSq
                // Output positions carry the index, name and type of the output.
                best = SlotPosition(node.id, out.name, true, index, slotPoint, out.type)
            }
        }
    }
    return best
}

/**
 * Returns the input socket nearest to a graph point within slotHitRadius, or null. Wired inputs
 * and unconnected slots count; literal rows count only when valueSockets is set and they have a
 * link type.
 */
fun findInputSlotAt(
    graphX: Float, graphY: Float,
    nodes: List<WorkflowNode>,
    slotHitRadius: Float,
    nodeDefinitions: Map<String, NodeTypeDefinition>,
    valueSockets: Boolean = false
): SlotPosition? {
    var best: SlotPosition? = null
    var bestDistSq = slotHitRadius * slotHitRadius
    for (node in nodes) {
        val inX = node.x
        node.inputs.entries.forEachIndexed { index, (name, inputValue) ->
            val valueRowType = if (inputValue is InputValue.Literal && valueSockets)
                valueRowType(node, name, nodeDefinitions) else null
            // Rows without a socket are skipped.
            if (inputValue !is InputValue.Connection &&
                inputValue !is InputValue.UnconnectedSlot && valueRowType == null
            ) return@forEachIndexed
            // The position uses the row index among all inputs, the same rows drawNode uses for
            // labels.
            val slotPoint = Offset(inX, node.y + WorkflowLayoutEngine.rowCenterY(index))
            val dx = graphX - slotPoint.x
            val dy = graphY - slotPoint.y
            val distSq = dx * dx + dy * dy
            if (distSq <= bestDistSq) {
                bestDistSq = distSq
                // Type: the value type for literal rows, the slot type for unconnected slots, else
                // the definition's type for a wired input, or null.
                val type = when {
                    valueRowType != null -> valueRowType
                    inputValue is InputValue.UnconnectedSlot -> inputValue.slotType
                    inputValue is InputValue.Connection ->
                        nodeDefinitions[node.classType]?.inputs?.find { it.name == name }?.type
                    else -> null
                }
                // Inputs are identified by name; the index field is 0.
                best = SlotPosition(node.id, name, false, 0, slotPoint, type)
            }
        }
    }
    return best
}

/** The primitive type a socket row links as, gated by [ConnectionValidator]. */
private fun linkableValueType(
    node: WorkflowNode,
    inputName: String,
    nodeDefinitions: Map<String, NodeTypeDefinition>
): String? = ConnectionValidator.linkableValueType(nodeDefinitions[node.classType], inputName)

/** Rows that get a link socket in value-socket mode: linkable primitives, plus inputs with
 * options that are not force-input. */
private fun valueRowType(
    node: WorkflowNode,
    inputName: String,
    nodeDefinitions: Map<String, NodeTypeDefinition>
): String? {
    // A linkable primitive wins; otherwise an input with options that is not force-input links as
    // its own type.
    linkableValueType(node, inputName, nodeDefinitions)?.let { return it }
    // No definition for the class or the input means no socket.
    val def = nodeDefinitions[node.classType]?.inputs?.find { it.name == inputName } ?: return null
    return if (def.options != null && !def.forceInput) def.type else null
}


// ── Node body shapes ─────────────────────────────────────────────────

/** Bounds of a node's Open button. */
fun openButtonBounds(node: WorkflowNode): Rect {
    // Example: a node at y 0 and 400 tall gets a 72-unit button from 308 to 380, 20 units in from
    // the sides and bottom.
    val top = node.y + node.height - 20f - 72f
    val left = node.x + 20f
    val right = node.x + node.width - 20f
    return Rect(left, top, right, top + 72f)
}

private fun Color.fade(alpha: Float) = copy(alpha = this.alpha * alpha)

/**
 * Draws an instance's open button: a capsule holding the open word, the subgraph name if it fits
 * and the node count, followed by an icon, all centred together.
 */
private fun DrawScope.drawOpenButton(
    node: WorkflowNode,
    text: InstanceText,
    colors: CanvasColors,
    paints: GraphPaints,
    icons: GraphIcons,
    alpha: Float
) {
    // Corner radius 36 is half the 72-unit height, so the button is a capsule.
    val rect = openButtonBounds(node)
    drawRoundRect(
        color = colors.openButton.fade(alpha),
        topLeft = rect.topLeft,
        size = rect.size,
        cornerRadius = CornerRadius(36f)
    )
    // These apply calls change the shared paints, so other helpers set their colors again before
    // drawing.
    val label = paints.labelStrong.apply { color = colors.onOpenButton.fade(alpha).toArgb() }
    val subtitle = paints.label.apply { color = colors.onSurfaceVariant.fade(alpha).toArgb() }
    val count = " (${text.count})"
    // Text must end before the 32-unit icon, its 12-unit gap and 24 units of padding.
    val rightEdge = rect.right - 24f - 32f - 12f
    // The same limit measured from a 24-unit left padding.
    val maxTextWidth = rect.right - rect.left - 48f - 32f - 12f
    // The name gets whatever width the open word and the count leave
    val fixedWidth = label.measureText(text.open) +
        subtitle.measureText(count) +
        (text.name?.let { label.measureText(" ") } ?: 0f)
    val shownName = text.name?.let {
        ellipsizeEnd(it, (maxTextWidth - fixedWidth).coerceAtLeast(0f), label)
    }?.takeIf { it.isNotEmpty() }
    // Runs in reading order: the open word, the name, then the count; the icon follows them
    val runs = buildList {
        add(text.open to label)
        if (shownName != null) add(" $shownName" to label)
        add(count to subtitle)
    }
    // Text and icon together are centered in the button
    val contentWidth = runs.sumOf { (s, p) -> p.measureText(s).toDouble() }.toFloat()
        .coerceAtMost(maxTextWidth)
    val textWidth = contentWidth + 12f + 32f
    // Example: 150 units of text in a button centred at 180 start at 180 minus 97, or 83.
    var x = rect.center.x - textWidth / 2f
        val textY = rect.center.y
        val cvs = drawContext.canvas.nativeCanvas
        for ((s, p) in runs) {
            // Each run is ellipsized to the room left before the right limit, and the pen moves by
            // what was actually drawn.
            val painted = ellipsizeEnd(s, (rightEdge - x).coerceAtLeast(0f), p)
            cvs.drawText(painted, x, p.baselineFor(textY), p)
            x += p.measureText(painted)
        }
    // The icon follows the last run after a 12-unit gap, centred on the button's middle.
    val iconLeft = x + 12f
    val iconTop = textY - 32f / 2f
    translate(iconLeft, iconTop) {
        with(icons.open) {
            draw(
                size = Size(32f, 32f),
                alpha = alpha, colorFilter = ColorFilter.tint(colors.onOpenButton)
            )
        }
    }
}

// ── Port strips ──────────────────────────────────────────────────────

/** Width of the port strip's tab. */
private const val PORT_STRIP_TAB_SIZE = 48f
/**
 * Size of the inputs or outputs icon at the top of a closed strip.
 */
private const val PORT_STRIP_ICON_SIZE = 32f

/**
 * Bounds of the strip tab a port node is drawn as; also used as the blur clip area and for the
 * plate.
 */
private fun portStripBounds(node: WorkflowNode): Rect {
    // The strip is centred on an inputs node's right edge or on any other node's left edge and
    // spans the full node height.
    val tabX = if (SubgraphLevels.isInputsNode(node)) node.x + node.width else node.x
    return Rect(
        tabX - PORT_STRIP_TAB_SIZE / 2f,
        node.y,
        tabX + PORT_STRIP_TAB_SIZE / 2f,
        node.y + node.height
    )
}

/** How far below the node's top the strip plate reaches: 64 when closed, the whole
 * node height when fully open. */
private fun portStripCoveredTo(node: WorkflowNode, spread: Float): Float =
    (node.height - 64f) * spread + 64f

/** Glass plate growing down from the strip's top as [spread] goes from 0 to 1, while the
 * inputs/outputs icon fades out. */
private fun DrawScope.drawPortStripBlock(
    node: WorkflowNode,
    colors: CanvasColors,
    paints: GraphPaints,
    icons: GraphIcons,
    alpha: Float,
    spread: Float
) {
    // The plate covers the strip from its top down to portStripCoveredTo, so at spread 0.5 a
    // 400-tall node is covered to 232.
    val tab = portStripBounds(node)
    if (spread > 0f) {
        val radius = (tab.right - tab.left) / 2f
        val bottom = tab.top + portStripCoveredTo(node, spread)
        // Plate opacity reaches full member opacity at a quarter of the spread.
        val plate = colors.stripGlass.copy(alpha = alpha * (spread * 4f).coerceAtMost(1f))
        if (colors.isDark) {
            drawRoundRect(plate, tab.topLeft, Size(tab.right - tab.left, bottom - tab.top),
                CornerRadius(radius))
        } else {
            paints.shadow.color = plate.toArgb()
            // The shadow takes the plate's opacity rather than the member's.
            paints.shadow.setElevationShadow(colors, plate.alpha)
            drawIntoCanvas {
                it.nativeCanvas.drawRoundRect(tab.left, tab.top, tab.right, bottom,
                    radius, radius, paints.shadow)
            }
        }
    }
    // Once fully spread the icon is gone.
    if (spread >= 1f) return
    // The icon is centred on the strip at the 32-unit header middle and fades with 1 minus spread.
    val headerCenterY = node.y + 32f
    val cornerLeft = tab.center.x - PORT_STRIP_ICON_SIZE / 2f
    val cornerTop = headerCenterY - PORT_STRIP_ICON_SIZE / 2f
    translate(cornerLeft, cornerTop) {
        val icon = if (SubgraphLevels.isInputsNode(node)) icons.inputs else icons.outputs
        with(icon) {
            draw(
                size = Size(PORT_STRIP_ICON_SIZE, PORT_STRIP_ICON_SIZE),
                alpha = alpha * (1f - spread), colorFilter = ColorFilter.tint(colors.onSurfaceVariant)
            )
        }
    }
}

/** The port strip: a glass capsule with the title and the socket names beside it at their
 * row heights. Rows still covered by the tab while it opens are not drawn. */
private fun DrawScope.drawPortStrip(
    node: WorkflowNode,
    title: String,
    addLabel: String,
    rowTypes: List<String?>,
    rowNames: List<String>,
    colors: CanvasColors,
    paints: GraphPaints,
    icons: GraphIcons,
    alpha: Float,
    spread: Float
) {
    // A capsule at 70 percent of the member opacity.
    val strip = portStripBounds(node)
    val plate = colors.stripGlass.copy(alpha = alpha * 0.7f)
    val radius = (strip.right - strip.left) / 2f
    if (colors.isDark) {
        // Dark theme: plain fill, no shadow
        drawRoundRect(plate, strip.topLeft, strip.size, CornerRadius(radius))
    } else {
        paints.shadow.color = plate.toArgb()
        paints.shadow.setElevationShadow(colors, alpha)
        drawIntoCanvas {
            it.nativeCanvas.drawRoundRect(strip.left, strip.top, strip.right, strip.bottom,
                radius, radius, paints.shadow)
        }
    }
    // Fully spread, the strip shows no labels.
    if (spread >= 1f) return
    val isInputs = SubgraphLevels.isInputsNode(node)
    // Labels fade out as the plate grows.
    val textAlpha = alpha * (1f - spread)
    // Rows above this depth are under the plate.
    val coveredTo = portStripCoveredTo(node, spread)
    val cvs = drawContext.canvas.nativeCanvas
    // Labels sit outside the strip: ending 12 units left of it on an inputs node, starting 12
    // units right of it otherwise.
    fun drawLabelOutside(label: String, centerY: Float, paint: Paint) {
        val labelX = if (isInputs) strip.left - 12f - paint.measureText(label)
            else strip.right + 12f
        cvs.drawText(label, labelX, paint.baselineFor(centerY), paint)
    }
    // Titles face outward like row labels: left column on inputs nodes, right on outputs
    val titlePaint = paints.labelStrong.apply { color = colors.onSurfaceVariant.copy(alpha = textAlpha).toArgb() }
    // The title sits on the header's middle, 32 units below the node's top.
    drawLabelOutside(title, node.y + 32f, titlePaint)
    // Rows the fading tab still covers are not painted
    rowNames.forEachIndexed { index, name ->
        if (spread > 0f && WorkflowLayoutEngine.rowCenterY(index) < coveredTo) return@forEachIndexed
        val isAddSocket = SubgraphLevels.isAddSocket(name)
        // Row colors follow the slot type at the same index; a row without a type passes null to
        // colors.slot.
        paints.label.color = (if (isAddSocket) colors.onSurfaceVariant
            else colors.slot(rowTypes.getOrNull(index))).copy(alpha = textAlpha).toArgb()
        // Add sockets are drawn slanted and labelled with addLabel
        paints.label.textSkewX = if (isAddSocket) -0.25f else 0f
        drawLabelOutside(if (isAddSocket) addLabel else name,
            node.y + WorkflowLayoutEngine.rowCenterY(index), paints.label)
        // Skew is reset because the label paint is shared with node drawing.
        paints.label.textSkewX = 0f
    }
}
