/*
 * Turns each tap into world coordinates by undoing the current pan and zoom, then runs the hit
 * tests in a fixed order, and the first one that matches calls one host callback and ends the tap
 * with return@detectTapGestures. Every changing input, such as offset, scale, graph, modes, notes,
 * pick targets and the callbacks held in State, is read through a State holder when the tap
 * happens, so one installed handler keeps up with recompositions. Reordering the checks changes
 * which callback wins when surfaces overlap.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import sh.hnet.comfychair.workflow.ConnectionDirection
import sh.hnet.comfychair.workflow.ConnectionModeState
import sh.hnet.comfychair.workflow.GraphDetailLevel
import sh.hnet.comfychair.workflow.InputValue
import sh.hnet.comfychair.workflow.NodeTypeDefinition
import sh.hnet.comfychair.workflow.SlotPosition
import sh.hnet.comfychair.workflow.WorkflowGraph
import sh.hnet.comfychair.workflow.WorkflowLayoutEngine
import sh.hnet.comfychair.workflow.WorkflowNode
import sh.hnet.comfychair.workflow.WorkflowNote

/**
 * Tap-gesture classifier for [WorkflowGraphCanvas]. Owns the per-tap
 * fall-through over every interactive surface — zoom-to (overview mode),
 * pick mode, connection submit, subgraph button, edit-mode socket taps
 * (output then input), note selection, node selection, and taps outside
 * all nodes.
 */
internal class WorkflowGraphPointerHandler(
    private val onNodeTapped: ((String) -> Unit)?,
    private val onTapOutsideNodes: (() -> Unit)?,
    private val onOutputSlotTapped: ((SlotPosition) -> Unit)?,
    private val onInputSlotTapped: ((SlotPosition) -> Unit)?,
    private val onNoteTapped: ((Int) -> Unit)?,
    private val currentOffsetState: androidx.compose.runtime.State<Offset>,
    private val currentScaleState: androidx.compose.runtime.State<Float>,
    private val currentGraphState: androidx.compose.runtime.State<WorkflowGraph>,
    private val currentConnectionModeState: androidx.compose.runtime.State<ConnectionModeState?>,
    private val currentIsEditMode: androidx.compose.runtime.State<Boolean>,
    private val currentOnZoomTo: androidx.compose.runtime.State<((Float, Offset) -> Unit)?>,
    private val currentLevel: androidx.compose.runtime.State<GraphDetailLevel>,
    private val currentNotes: androidx.compose.runtime.State<List<WorkflowNote>>,
    private val density: androidx.compose.ui.unit.Density,
    private val currentPickTargets: androidx.compose.runtime.State<List<SlotPosition>?>,
    private val currentOnOpenSubgraph: androidx.compose.runtime.State<((String) -> Unit)?>,
    private val currentNodeDefinitions: androidx.compose.runtime.State<Map<String, NodeTypeDefinition>>,
    private val touchSlotRadiusPx: Float,
    private val slotHitRadius: Float,
    private val currentOnValuePicked: androidx.compose.runtime.State<((SlotPosition) -> Unit)?>,
    private val currentInstanceTexts: androidx.compose.runtime.State<Map<String, InstanceText>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // If all five direct callbacks are null, no tap detector is installed at all, so the
        // zoom-to, pick and subgraph callbacks also receive no taps.
        if (onNodeTapped == null && onTapOutsideNodes == null && onOutputSlotTapped == null && onInputSlotTapped == null && onNoteTapped == null) return
        // detectTapGestures suspends and handles taps for as long as the pointer input runs. Each
        // onTap offset is in screen pixels, which is why the next lines map it back into world
        // space.
        detectTapGestures(
            onTap = { offset ->
                val worldX = (offset.x - currentOffsetState.value.x) / currentScaleState.value
                val worldY = (offset.y - currentOffsetState.value.y) / currentScaleState.value

                val graph = currentGraphState.value
                val connectionState = currentConnectionModeState.value
                val connectionActive = connectionState != null
                val editActive = currentIsEditMode.value

                // Socket hit radius in world space for the current zoom.
                val slotRadiusPx = socketRadius(touchSlotRadiusPx, slotHitRadius, currentScaleState.value)

                // In OVERVIEW, a tap on the top-most node or note pans and
                // zooms the viewport onto its centre; in edit mode a tapped
                // node is selected as well. Taps on empty space fall through
                // to the handlers below.
                val zoomToFn = currentOnZoomTo.value
                val atOverview = currentLevel.value == GraphDetailLevel.OVERVIEW
                if (atOverview && zoomToFn != null) {
                    // The last node in list order that contains the point wins, and the bounds
                    // include their edges. Nodes and notes are tested separately, and a node
                    // always wins over a note below.
                    val tappedNode = graph.nodes.lastOrNull { n ->
                        worldX in n.x..(n.x + n.width) &&
                            worldY in n.y..(n.y + n.height)
                    }
                    val tappedNote = currentNotes.value.lastOrNull { n ->
                        worldX in n.x..(n.x + n.width) &&
                            worldY in n.y..(n.y + n.height)
                    }
                    // A Pair of nullable floats is used so that a miss is shown by both halves
                    // being null.
                    val anchor = when {
                        tappedNode != null ->
                            tappedNode.x + tappedNode.width / 2f to tappedNode.y + tappedNode.height / 2f
                        tappedNote != null ->
                            tappedNote.x + tappedNote.width / 2f to tappedNote.y + tappedNote.height / 2f
                        else -> null to null
                    }
                    if (anchor.first != null && anchor.second != null) {
                        // Target zoom is half the screen density, clamped to 0.2..3.
                        val targetScale = (this@WorkflowGraphPointerHandler.density.density / 2f).coerceIn(0.2f, 3f)
                        val targetWorldX = anchor.first!!
                        val targetWorldY = anchor.second!!
                        // The screen position is world × scale + offset, so centring the anchor
                        // needs offset = half size − world × scale. For example, a 1080×1920 view,
                        // an anchor at (400, 300) and scale 1.375 give an offset of (−10, 547.5).
                        val newOffset = Offset(
                            size.width / 2f - targetWorldX * targetScale,
                            size.height / 2f - targetWorldY * targetScale,
                        )
                        zoomToFn(targetScale, newOffset)
                        // A tapped note only zooms. A node in edit mode is also reported as
                        // selected.
                        if (editActive && tappedNode != null) {
                            onNodeTapped?.invoke(tappedNode.id)
                        }
                        return@detectTapGestures
                    }
                }

                // Pick mode short-circuits every other concern — only taps
                // on the input row of a pick target count, and only at
                // FULL detail.
                val pickTargets = currentPickTargets.value
                if (pickTargets != null) {
                    // Below FULL detail, pick mode still takes the tap but does nothing with it.
                    if (currentLevel.value == GraphDetailLevel.FULL) {
                        // The first target in list order that matches wins. The hit band starts
                        // slotRadiusPx left of the node so that the socket counts, ends at the
                        // right edge, and allows ±20 world units around the row centre. For
                        // example, with a node at y=100 and an inputSlotY of 60, y from 140 to 180
                        // hits.
                        val hit = pickTargets.firstOrNull { target ->
                            val node = graph.nodes.firstOrNull { it.id == target.nodeId } ?: return@firstOrNull false
                            val rowY = node.y + WorkflowLayoutEngine.inputSlotY(
                                node, target.slotName,
                            )
                            node.x - slotRadiusPx <= worldX && worldX <= node.x + node.width &&
                                abs(worldY - rowY) <= 20f
                        }
                        if (hit != null) {
                            currentOnValuePicked.value?.invoke(hit)
                        }
                    }
                    // This returns whether or not a target was hit, so even an empty non-null
                    // target list blocks every later handler.
                    return@detectTapGestures
                }

                // Connection mode only handles taps at FULL detail.
                val showSockets = currentLevel.value == GraphDetailLevel.FULL
                if (connectionState != null && showSockets) {
                    // Prefer the closest valid target within the hit radius;
                    // otherwise fall back to the row of a Literal input.
                    val slotHit = connectionState.validTargetSlots
                        .filter { target ->
                            distanceSquared(worldX, worldY, target) <= slotRadiusPx * slotRadiusPx
                        }
                        .minByOrNull { target -> distanceSquared(worldX, worldY, target) }
                    // The tap goes to the callback for the end that the connection still needs: an
                    // input when dragging from an output, and an output otherwise.
                    if (slotHit != null) {
                        when (connectionState.direction) {
                            ConnectionDirection.OUTPUT_TO_INPUT ->
                                onInputSlotTapped?.invoke(slotHit)
                            ConnectionDirection.INPUT_TO_OUTPUT ->
                                onOutputSlotTapped?.invoke(slotHit)
                        }
                        return@detectTapGestures
                    }
                    // This fallback uses the target's own position.y instead of the layout engine.
                    // Its x range is the node body only, without the socket margin used in pick
                    // mode.
                    val widgetHit = connectionState.validTargetSlots.firstOrNull { target ->
                        val node = graph.nodes.firstOrNull { it.id == target.nodeId }
                            ?: return@firstOrNull false
                        // Only inputs that currently hold a Literal value take a tap on their
                        // widget row. Inputs that are already linked need a hit on the socket.
                        if (node.inputs[target.slotName] !is InputValue.Literal) return@firstOrNull false
                        worldX >= node.x && worldX <= node.x + node.width &&
                            abs(worldY - target.position.y) <= 20f
                    }
                    if (widgetHit != null) {
                        when (connectionState.direction) {
                            ConnectionDirection.OUTPUT_TO_INPUT ->
                                onInputSlotTapped?.invoke(widgetHit)
                            ConnectionDirection.INPUT_TO_OUTPUT ->
                                onOutputSlotTapped?.invoke(widgetHit)
                        }
                        return@detectTapGestures
                    }
                }
                // The remaining socket and button interactions also need
                // full detail.
                val atFullDetail = currentLevel.value == GraphDetailLevel.FULL

                // Subgraph button — a tap on the open button of a node that
                // has instance text opens that subgraph. Only wired when the
                // host passed a callback.
                val openCb = currentOnOpenSubgraph.value
                if (atFullDetail && !connectionActive && openCb != null) {
                    // This check and the socket checks are skipped while a connection is active. A
                    // connection below FULL detail, or one with no hit, therefore falls through to
                    // note and node selection only.
                    val allNodes = graph.nodes
                    // The last matching node in list order wins. Only nodes whose id is a key of
                    // the instance-text map are tested against the open-button bounds in world
                    // coordinates.
                    val subgraphTapped = allNodes.lastOrNull { n ->
                        n.id in currentInstanceTexts.value.keys &&
                            openButtonBounds(n).contains(Offset(worldX, worldY))
                    }
                    if (subgraphTapped != null) {
                        openCb(subgraphTapped.id)
                        return@detectTapGestures
                    }
                }

                // Edit-mode output-socket tap, checked before node-body
                // selection.
                if (atFullDetail && editActive && !connectionActive && onOutputSlotTapped != null) {
                    // Outputs are tested before inputs, so where the two sockets' radii overlap,
                    // the output is chosen.
                    val outputTapped = findOutputSlotAt(
                        worldX, worldY, graph.nodes, slotRadiusPx,
                    )
                    if (outputTapped != null) {
                        // The null check in the enclosing condition lets this call be made
                        // directly on the property.
                        onOutputSlotTapped.invoke(outputTapped)
                        return@detectTapGestures
                    }
                }
                // Edit-mode input-socket tap, checked before node-body
                // selection.
                if (atFullDetail && editActive && !connectionActive && onInputSlotTapped != null) {
                    val socketTapped = findInputSlotAt(
                        worldX, worldY, graph.nodes, slotRadiusPx,
                        currentNodeDefinitions.value, valueSockets = true,
                    )
                    if (socketTapped != null) {
                        onInputSlotTapped.invoke(socketTapped)
                        return@detectTapGestures
                    }
                }
                // Notes are hit-tested before nodes.
                for (note in currentNotes.value) {
                    // The first note in list order wins here, while the overview zoom picks the
                    // last. The tap is taken even when onNoteTapped is null, so no node under the
                    // note gets it.
                    if (worldX >= note.x && worldX <= note.x + note.width &&
                        worldY >= note.y && worldY <= note.y + note.height
                    ) {
                        onNoteTapped?.invoke(note.id)
                        return@detectTapGestures
                    }
                }
                val hitNode = graph.nodes.firstOrNull { n ->
                    worldX >= n.x && worldX <= n.x + n.width &&
                        worldY >= n.y && worldY <= n.y + n.height
                }
                if (hitNode != null) {
                    onNodeTapped?.invoke(hitNode.id)
                } else {
                    // This is reached only when nothing earlier took the tap and no node contains
                    // the point.
                    onTapOutsideNodes?.invoke()
                }
            },
        )
    }

    // The squared distance avoids a square root, and callers compare it with the squared radius.
    // For example, a tap at (10, 10) and a slot at (13, 14) give 9 + 16 = 25, which is a hit for a
    // radius of 5.
    private fun distanceSquared(px: Float, py: Float, slot: SlotPosition): Float {
        val dx = px - slot.position.x
        val dy = py - slot.position.y
        return dx * dx + dy * dy
    }

}
