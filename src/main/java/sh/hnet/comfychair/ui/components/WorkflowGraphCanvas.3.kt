package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import sh.hnet.comfychair.workflow.ConnectionDirection
import sh.hnet.comfychair.workflow.ConnectionModeState
import sh.hnet.comfychair.workflow.GraphDetailLevel
import sh.hnet.comfychair.workflow.InputValue
import sh.hnet.comfychair.workflow.NodeTypeDefinition
import sh.hnet.comfychair.workflow.SlotPosition
import sh.hnet.comfychair.workflow.SubgraphLevels
import sh.hnet.comfychair.workflow.WorkflowGraph
import sh.hnet.comfychair.workflow.WorkflowLayoutEngine
import sh.hnet.comfychair.workflow.WorkflowNote
import sh.hnet.comfychair.workflow.changedInputNames
import sh.hnet.comfychair.workflow.routing.EdgeRouter
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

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
    wireDragState: MutableState<*>,
    router: EdgeRouter,
    animatedNodeId: String?,
    pulseAnimation: Animatable<Float, AnimationVector1D>,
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
    portStripHint: String,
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
    linkedFields: Set<Pair<String, String>>,
    bypassedLabel: String?,
    showSwitchedOff: Boolean,
    switchedOffAmounts: SnapshotStateMap<String, Float>,
    selectedNoteIds: Set<Int>,
    animatedNoteId: Int?,
    measurer: TextMeasurer,
    noteLayouts: NoteLayouts,
    notesChangedState: MutableState<Boolean>,
    pressedSlot: SlotPosition?,
    ringSlotState: MutableState<SlotPosition?>,
    ringAnimation: Animatable<Float, AnimationVector1D>,
) {
    // Empty when no connection is in progress.
    val validTargetNodeIds = connectionMode?.validTargetSlots?.map { it.nodeId }?.toSet() ?: emptySet()
    drawRect(colors.canvas)
    // This turns a length in dp into graph units, so strokes keep the same on-screen width at any
    // zoom. Density 2 at zoom 4 gives 0.5.
    val unitScale = density.density / zoom
    val detailZoom = GraphDetailLevel.specZoom(zoom, density.density)
    // An empty list yields Float.MAX_VALUE, so it never wins the min below.
    val minNodeHeight = nodes.minOfOrNull { it.node.height } ?: Float.MAX_VALUE
    val minNoteHeight = notes.minOfOrNull { it.note.height } ?: Float.MAX_VALUE
    // The screen-space title cap is converted to graph units, but never exceeds half the shortest
    // node or note. For example, 96 at zoom 2 gives 48, and a shortest node of 60 lowers it to 30.
    val titleMaxHeight = min(maxTitleHeight / zoom, min(minNodeHeight, minNoteHeight) * 0.5f)
    val selectionStroke = unitScale * 2f
    // Clamped so any overshoot of the animation stays within the 0..1 range the comparisons below
    // rely on.
    val blockFraction = blockAnimation.value.coerceIn(0f, 1f)
    val nodesById = nodes.associate { it.node.id to it.node }

    // Visible area in graph coordinates, widened by a zoom-dependent margin.
    val margin = unitScale * 48f + 120f
    // The margin grows as zoom shrinks. Density 2 at zoom 0.5 gives 4 * 48 + 120 = 312 graph units
    // on each side.
    val leftScreen = -offset.x / zoom - margin
    val topScreen = -offset.y / zoom - margin
    val rightScreen = (size.width - offset.x) / zoom + margin
    val bottomScreen = (size.height - offset.y) / zoom + margin

    val wireProgress = wireAnimation.value
    // Wires touching raised nodes are drawn after the others.
    val (raisedEdges, otherEdges) = edges.partition { (edge) ->
        edge.sourceNodeId in raisedNodeIdsState.value || edge.targetNodeId in raisedNodeIdsState.value
    }
    // Other wires come first and raised wires last, so raised wires paint on top. Edges faded to
    // 0.01 alpha or less are skipped.
    val visibleEdges = (otherEdges + raisedEdges).filter { (edge, alpha) ->
        alpha > 0.01f && wireOnScreen(nodesById, rightScreen, leftScreen, bottomScreen, topScreen, edge)
    }
    val portNodes = nodes.filter { (node, alpha) -> alpha > 0.01f && SubgraphLevels.isPortNode(node) }

    // Areas (groups and port strips) whose crossing wires are blurred.
    val groupAreas = groups
        .filter { (group, alpha) ->
            alpha > 0.01f && onScreen(rightScreen, leftScreen, bottomScreen, topScreen, group.x, group.y, group.width, group.height)
        }
        .map { (group) ->
            val path = Path()
            path.addRoundRect(
                RoundRect(group.x, group.y, group.x + group.width, group.y + group.height, CornerRadius(40f, 40f))
            )
            group.group.memberNodeIds to path
        }
    val portAreas = portNodes.map { (node) ->
        val path = Path()
        val bounds = portStripBounds(node)
        // A radius of half the width gives the strip fully rounded ends.
        val radius = (bounds.right - bounds.left) / 2f
        path.addRoundRect(RoundRect(bounds, CornerRadius(radius, radius)))
        // A port strip's only member is its own node, so wires to that node are not blurred by it.
        setOf(node.id) to path
    }
    val areas = groupAreas + portAreas
    // Bounds are computed once here and reused for every wire-area check.
    val areaBounds = areas.map { it.second.getBounds() }

    // For each wire, the indices of the areas it passes through without belonging to them.
    val edgeAreas = visibleEdges.mapNotNull { (edge) ->
        val crossed = areas.indices.filter { index ->
            !inArea(areas, nodesById, areaBounds, edge.sourceNodeId, index) &&
                !inArea(areas, nodesById, areaBounds, edge.targetNodeId, index)
        }
        // Wires that cross no area are dropped, so edgeAreas.containsKey(edge) means the wire
        // crosses at least one area.
        if (crossed.isEmpty()) null else edge to crossed
    }.toMap()
    // When no wire crosses an area, the layer is neither recorded nor drawn.
    val noCrossing = edgeAreas.isEmpty()
    // This yields two lists: wires touching no raised node, then wires touching one. Partition
    // keeps the order of visibleEdges, so raised wires are still drawn last in every pass.
    val edgeLayers = visibleEdges.partition { (edge) ->
        edge.sourceNodeId !in raisedNodeIdsState.value && edge.targetNodeId !in raisedNodeIdsState.value
    }.toList()

    if (!noCrossing) {
        // The blurred wires are recorded at half resolution.
        val layerSize = IntSize(
            (size.width / 2f).toInt().coerceAtLeast(1),
            (size.height / 2f).toInt().coerceAtLeast(1)
        )
        layer.record(this, layoutDirection, layerSize) {
            // This is the main graph transform with a 0.5 scale outermost, so graph coordinates
            // land at half size inside the half-resolution layer.
            withTransform({
                scale(0.5f, 0.5f, Offset.Zero)
                translate(offset.x, offset.y)
                scale(zoom, zoom, Offset.Zero)
            }) {
                // Each area has its own clip, so a wire crossing two areas is recorded once per
                // area.
                areas.forEachIndexed { index, (_, path) ->
                    clipPath(path) {
                        edgeLayers.forEach { layerEdges ->
                            layerEdges.forEach { (edge, alpha) ->
                                if (edgeAreas[edge]?.contains(index) == true) {
                                    drawWire(
                                        wireDragState, raisedNodeIdsState, nodesById, colors, router, wireProgress,
                                        animatedNodeId, pulseAnimation, paths, unitScale, edge, alpha
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // The blur radius is in layer pixels: 10 graph units times zoom, halved because the layer
        // is half resolution. At zoom 1 this is 5. The 0.5 floor keeps a tiny zoom from giving a
        // near-zero radius. Decal makes everything outside the layer transparent, so the layer's
        // edges are not smeared inward.
        val blurRadius = (10f * zoom / 2f).coerceAtLeast(0.5f)
        // The effect is set after recording and applies when the layer is drawn.
        layer.renderEffect = BlurEffect(blurRadius, blurRadius, TileMode.Decal)
    }

    withTransform({
        translate(offset.x, offset.y)
        scale(zoom, zoom, Offset.Zero)
    }) {
        if (showGrid) {
            val gridColor = colors.outlineVariant
            val gridLeft = -offset.x / zoom - 80f
            val gridTop = -offset.y / zoom - 80f
            val gridRight = (size.width - offset.x) / zoom + 80f
            val gridBottom = (size.height - offset.y) / zoom + 80f
            // One pixel wide on screen at any zoom.
            val lineWidth = 1f / zoom
            // toInt truncates toward zero. For a negative gridLeft, the first line may start up to
            // 80 right of it, which is still left of the view.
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
            // Inside the graph transform, scaling by 1/zoom and translating by -offset returns to
            // screen pixels. The final 2x scale stretches the half-size layer to full size. It is
            // drawn before the group areas, so the group fills paint over the blurred wires.
            scale(1f / zoom, 1f / zoom, Offset.Zero)
            translate(-offset.x, -offset.y)
            scale(2f, 2f, Offset.Zero)
        }) {
            if (!noCrossing) {
                drawLayer(layer)
            }
        }

        groups.forEach { (group, alpha) ->
            if (alpha > 0.01f && onScreen(rightScreen, leftScreen, bottomScreen, topScreen, group.x, group.y, group.width, group.height)) {
                drawGroupArea(group, colors, paints, alpha)
            }
        }

        portNodes.forEach { (node, alpha) ->
            val isInputs = SubgraphLevels.isInputsNode(node)
            // An inputs port node exposes its slots as outputs, and an outputs port exposes them
            // as inputs. An input's type comes from its UnconnectedSlot, or else from the node
            // definition, and may be null.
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
                node, if (isInputs) inputsLabel else outputsLabel, portStripHint, slotTypes, slotNames,
                colors, paints, icons, alpha, blockFraction
            )
        }

        edgeLayers.forEach { layerEdges ->
            layerEdges.forEach { (edge, alpha) ->
                if (!edgeAreas.containsKey(edge)) {
                    drawWire(
                        wireDragState, raisedNodeIdsState, nodesById, colors, router, wireProgress,
                        animatedNodeId, pulseAnimation, paths, unitScale, edge, alpha
                    )
                }
            }
            // Sharp wires are drawn only outside the areas they cross; the blurred layer covers the inside.
            layerEdges
                .filter { (edge) -> edgeAreas.containsKey(edge) }
                .groupBy { (edge) -> edgeAreas.getValue(edge) }
                .forEach { (crossed, areaEdges) ->
                    outsideAreas(areas, crossed) {
                        areaEdges.forEach { (edge, alpha) ->
                            drawWire(
                                wireDragState, raisedNodeIdsState, nodesById, colors, router, wireProgress,
                                animatedNodeId, pulseAnimation, paths, unitScale, edge, alpha
                            )
                        }
                    }
                }
        }

        // Drawn after the wires, so the strip block paints over wire ends.
        portNodes.forEach { (node, alpha) ->
            drawPortStripBlock(node, colors, paints, icons, alpha, blockFraction)
        }

        // Maps target node to input name to the colour of the connected wire. If two edges target
        // the same input, the last one wins.
        val inputColors = buildMap<String, MutableMap<String, Color>> {
            graph.edges.forEach { edge ->
                getOrPut(edge.targetNodeId) { LinkedHashMap() }[edge.targetInputName] = colors.slot(edge.slotType)
            }
        }
        // Pairs of node and output index that have at least one wire. These decide which output
        // sockets are filled.
        val connectedOutputs = graph.edges.mapTo(HashSet()) { it.sourceNodeId to it.sourceOutputIndex }

        groups.forEach { (group, alpha) ->
            if (alpha > 0.01f && onScreen(rightScreen, leftScreen, bottomScreen, topScreen, group.x, group.y, group.width, group.height)) {
                // Group labels fade out as nodes collapse into blocks.
                drawGroupLabel(group, colors, paints, alpha, 1f - blockFraction)
            }
        }

        // Port nodes are skipped here because they are drawn as strips. Sorting by id gives
        // overlapping nodes a fixed paint order.
        nodes.sortedBy { it.node.id }.forEach { (node, alpha) ->
            if (alpha > 0.01f && !SubgraphLevels.isPortNode(node) &&
                onScreen(rightScreen, leftScreen, bottomScreen, topScreen, node.x, node.y, node.width, node.height)
            ) {
                // The first match wins: selection mode, then connection mode, then edit selection,
                // then focus.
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
                // Change markers are shown only outside edit and selection modes, and only when
                // the node has values.
                val hasChanges = !isEditMode && !isSelectionMode && values.isNotEmpty() &&
                    changedInputNames(node, definition, values).isNotEmpty()
                // Nodes are only flagged unknown once definitions have loaded. An empty map would
                // otherwise flag every node.
                val isUnknown = nodeDefinitions.isNotEmpty() && definition == null
                val isFocused = focusedNodeId == node.id
                val pulse = if (animatedNodeId == node.id) pulseAnimation.value else 1f
                withTransform({
                    scale(pulse, pulse, Offset(node.x + node.width / 2f, node.y + node.height / 2f))
                }) {
                    // Between 0 and 1 both the full node and the block title are drawn, so one
                    // cross-fades into the other.
                    if (blockFraction < 1f) {
                        drawNode(
                            node, colors, paints, icons, alpha, highlight, isUnknown, values, definition,
                            if (isFocused) focusedInputNames else emptySet(),
                            valueLabel,
                            inputColors[node.id] ?: emptyMap(),
                            graph.mappedFields,
                            hasChanges,
                            instanceTexts[node.id],
                            linkedFields.filter { it.first == node.id }.mapTo(HashSet()) { it.second },
                            offOf(showSwitchedOff, switchedOffAmounts, node),
                            if (node.isBypassed) bypassedLabel else null
                        )
                    }
                    if (blockFraction > 0f) {
                        val (titleColor, onTitleColor) = titleBarColors(node, isUnknown, colors)
                        val offAmount = offOf(showSwitchedOff, switchedOffAmounts, node)
                        val textColor = if (offAmount > 0f) lerp(onTitleColor, colors.outline, offAmount) else onTitleColor
                        val subgraphIcon = if (node.isSubgraphInstance) icons.subgraph else null
                        val bypassedIcon = if (node.isBypassed) icons.bypassed else null
                        drawTitleSpread(
                            node.x, node.y, node.width, node.height, node.title, titleColor, textColor,
                            blockFraction, titleMaxHeight, colors, paints, alpha, subgraphIcon, bypassedIcon
                        )
                        // The block selection outline appears only once the node is fully
                        // collapsed.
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

        val notesById = sourceNotes.associateBy { it.id }
        var notesResized = false
        notes.forEach { (note, alpha) ->
            if (alpha > 0.01f) {
                val sourceNote = notesById[note.id]
                // Defaults to 0 when the note has no source entry.
                val previousHeight = sourceNote?.height ?: 0f
                val isSelected = note.id in selectedNoteIds
                // A note with no measured height yet is tested as at least 1 unit tall.
                val isVisible = onScreen(rightScreen, leftScreen, bottomScreen, topScreen, note.x, note.y, note.width, max(note.height, 1f))
                val pulse = if (animatedNoteId != null && animatedNoteId == note.id) pulseAnimation.value else 1f
                withTransform({
                    scale(pulse, pulse, Offset(note.x + note.width / 2f, note.y + note.height / 2f))
                }) {
                    // Off-screen notes still go through drawNote with isVisible false, so the
                    // height comparison below still runs for notes that are not visible.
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
                    sourceNote.height = note.height
                    notesResized = true
                }
            }
        }
        if (notesResized) {
            // Written once after the loop, and only when some height changed, so unchanged frames
            // never write the state.
            notesChangedState.value = true
        }

        if (blockFraction < 1f) {
            nodes.forEach { (node, alpha) ->
                if (alpha > 0.01f && onScreen(rightScreen, leftScreen, bottomScreen, topScreen, node.x, node.y, node.width, node.height)) {
                    val pulse = if (node.id == animatedNodeId) pulseAnimation.value else 1f
                    // Sockets above this height are hidden while the node collapses into a block.
                    val revealTop = (node.height - 64f) * blockFraction + 64f
                    val offAmount = offOf(showSwitchedOff, switchedOffAmounts, node)

                    node.outputs.forEachIndexed { index, slot ->
                        if (!(WorkflowLayoutEngine.outputSlotY(node, index) < revealTop)) {
                            val center = scaleSocketPosition(
                                node, node.x + node.width, node.y + WorkflowLayoutEngine.outputSlotY(node, index),
                                animatedNodeId, pulseAnimation.value
                            )
                            // Active when this output is the source of an output-to-input
                            // connection, or is currently pressed.
                            val isActive = (isConnectionMode && connectionMode != null &&
                                connectionMode.direction == ConnectionDirection.OUTPUT_TO_INPUT &&
                                connectionMode.sourceSlot.nodeId == node.id &&
                                connectionMode.sourceSlot.slotIndex == index) ||
                                (pressedSlot != null && pressedSlot.nodeId == node.id &&
                                    pressedSlot.isOutput && pressedSlot.slotIndex == index)
                            // Add sockets on port nodes always use the neutral colour.
                            val isAddSocket = SubgraphLevels.isPortNode(node) && SubgraphLevels.isAddSocket(slot.name)
                            val color = if (isActive) {
                                colors.primary
                            } else {
                                (if (isAddSocket) colors.onSurfaceVariant else colors.slot(slot.type))
                                    .switchedOff(offAmount, colors)
                            }
                            val isFilled = isActive || (node.id to index) in connectedOutputs
                            drawSocket(center, color, isFilled, colors, paints, alpha, pulse, isAddSocket)
                        }
                    }

                    node.inputs.forEach { (key, value) ->
                        val valueType = when {
                            // In FULL detail a highlighted slot shows a socket even when its value
                            // is a literal.
                            detailLevel == GraphDetailLevel.FULL && highlightedSlots != null &&
                                highlightedSlots.any { it.nodeId == node.id && it.slotName == key } ->
                                valueRowType(node, key, nodeDefinitions)
                            // During a connection, a literal gets a socket only if it is a valid
                            // target or the source. With no connection, it uses its value row
                            // type.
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
                        // Literal inputs without a value type get no socket.
                        if ((value is InputValue.Connection || value is InputValue.UnconnectedSlot || valueType != null) &&
                            !(WorkflowLayoutEngine.inputSlotY(node, key) < revealTop)
                        ) {
                            val center = scaleSocketPosition(
                                node, node.x, node.y + WorkflowLayoutEngine.inputSlotY(node, key),
                                animatedNodeId, pulseAnimation.value
                            )
                            val isActive = (isConnectionMode && connectionMode != null &&
                                connectionMode.direction == ConnectionDirection.INPUT_TO_OUTPUT &&
                                connectionMode.sourceSlot.nodeId == node.id &&
                                connectionMode.sourceSlot.slotName == key) ||
                                (pressedSlot != null && pressedSlot.nodeId == node.id &&
                                    !pressedSlot.isOutput && pressedSlot.slotName == key)
                            // The value type wins, then the unconnected slot type, then the colour
                            // of the connected wire, then a neutral colour.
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
                            // Input sockets are filled only when connected or active.
                            val isFilled = isActive || value is InputValue.Connection
                            drawSocket(center, color, isFilled, colors, paints, alpha, pulse, isAddSocket)
                        }
                    }
                }
            }
        }

        // Rings are drawn last so nothing covers them.
        if (detailLevel == GraphDetailLevel.FULL && highlightedSlots != null) {
            highlightedSlots.forEach { slot ->
                val node = graph.nodes.firstOrNull { it.id == slot.nodeId }
                if (node != null) {
                    drawCircle(
                        colors.primary, 17f,
                        Offset(node.x, node.y + WorkflowLayoutEngine.inputSlotY(node, slot.slotName)),
                        style = Stroke(width = 6f)
                    )
                }
            }
        }

        if (isEditMode && detailLevel == GraphDetailLevel.FULL) {
            connectionMode?.validTargetSlots?.forEach { slot ->
                drawCircle(colors.primary, 17f, slot.position, style = Stroke(width = 6f))
            }
            val ringSlot = ringSlotState.value
            if (ringSlot != null) {
                val ringProgress = ringAnimation.value
                if (ringProgress > 0f) {
                    // Grows from radius 17 to 41 as progress goes from 0 to 1.
                    drawCircle(colors.primary, 17f + ringProgress * 24f, ringSlot.position, style = Stroke(width = 6f))
                }
            }
        }
    }
}
