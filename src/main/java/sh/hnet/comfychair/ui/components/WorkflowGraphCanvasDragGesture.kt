/*
 * Recognizes a long press on a workflow graph node or note, then turns further movement of that
 * pointer into drag callbacks. A touch is mapped into graph coordinates and hit-tested, and a miss
 * returns without consuming anything. On a hit, the pointer is polled in short slices until the
 * long-press timeout, and the gesture is abandoned on release or on too much movement. After a
 * long press, the matching start callback fires, each move is reported as a scale-corrected delta,
 * and release fires the matching end callback.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.workflow.WorkflowGraph
import sh.hnet.comfychair.workflow.WorkflowNote

/**
 * Takes State wrappers rather than plain values, so offset, scale, graph, notes and callbacks are
 * read fresh each time they are used during a gesture.
 */
internal class WorkflowGraphCanvasDragGesture(
    private val currentOffsetState: State<Offset>,
    private val currentScaleState: State<Float>,
    private val currentGraphState: State<WorkflowGraph>,
    private val currentNotes: State<List<WorkflowNote>>,
    private val longPressTimeout: Long,
    private val currentOnNodeDragStart: State<((String) -> Unit)?>,
    private val currentOnNoteDragStart: State<((Int) -> Unit)?>,
    private val movementTolerance: Float,
    private val currentOnNodeDragEnd: State<(() -> Unit)?>,
    private val currentOnNoteDragEnd: State<(() -> Unit)?>,
    private val currentOnNodeDrag: State<((Offset) -> Unit)?>,
) {
    suspend fun AwaitPointerEventScope.runGesture() {
        val down = awaitFirstDown(requireUnconsumed = false)
        val gestureStartTime = System.currentTimeMillis()
        // Maps the touch from screen to graph space: a touch at x=300 with offset x=100 and scale
        // 2 gives touchX = (300-100)/2 = 100.
        val touchX = (down.position.x - currentOffsetState.value.x) / currentScaleState.value
        val touchY = (down.position.y - currentOffsetState.value.y) / currentScaleState.value
        val graph = currentGraphState.value

        // Bounds are inclusive, and lastOrNull means the last matching node in the list wins when
        // nodes overlap.
        val touchedNode = graph.nodes.lastOrNull { node ->
            touchX >= node.x && touchX <= node.x + node.width &&
            touchY >= node.y && touchY <= node.y + node.height
        }

        // Notes are hit-tested only when no node was hit, so a node always takes precedence over a
        // note beneath it.
        val touchedNote = if (touchedNode == null) {
            currentNotes.value.lastOrNull { note ->
                touchX >= note.x && touchX <= note.x + note.width &&
                touchY >= note.y && touchY <= note.y + note.height
            }
        } else null

        if (touchedNode == null && touchedNote == null) return

        down.consume()

        var draggedNodeId: String? = null
        var draggedNoteId: Int? = null
        var longPressTriggered = false
        var trackingPointer: PointerInputChange = down

        // Wait in short slices so the long-press deadline is checked even when no new events arrive
        val timeoutMs = 50L
        var event = withTimeoutOrNull(timeoutMs) { awaitPointerEvent(PointerEventPass.Initial) }

        while (true) {
            val now = System.currentTimeMillis()
            val elapsedTime = now - gestureStartTime

            if (elapsedTime >= longPressTimeout) {
                // currentEvent is the latest event the scope has seen, so this still checks that
                // the pointer is down even when the last slice timed out with no event.
                val stillPressed = currentEvent.changes.any { it.id == trackingPointer.id && it.pressed }
                if (stillPressed) {
                    if (touchedNode != null) {
                        longPressTriggered = true
                        draggedNodeId = touchedNode.id
                        DebugLogger.d("NodeDrag", "Long press succeeded, starting drag for node ${touchedNode.id}")
                        currentOnNodeDragStart.value?.invoke(touchedNode.id)
                    } else if (touchedNote != null) {
                        longPressTriggered = true
                        draggedNoteId = touchedNote.id
                        DebugLogger.d("NoteDrag", "Long press succeeded, starting drag for note ${touchedNote.id}")
                        currentOnNoteDragStart.value?.invoke(touchedNote.id)
                    }
                }
                // The loop ends here whether or not the pointer was still pressed, so an expired
                // timeout never reaches the release and movement checks.
                break
            }

            if (event == null) {
                event = withTimeoutOrNull(timeoutMs) { awaitPointerEvent(PointerEventPass.Initial) }
                continue
            }

            val trackedChange = event.changes.firstOrNull { it.id == trackingPointer.id }
            if (trackedChange == null || !trackedChange.pressed) {
                DebugLogger.d("NodeDrag", "Released before long press")
                break
            }
            // Distance is measured from the original down position rather than the previous event,
            // so slow creep adds up against movementTolerance.
            val dist = (trackedChange.position - down.position).getDistance()
            if (dist > movementTolerance) {
                DebugLogger.d("NodeDrag", "Moved too much before long press")
                break
            }
            // Consuming in the Initial pass keeps other pointer handlers from treating this
            // pointer's movement as their own gesture while the long press is pending.
            trackedChange.consume()
            trackingPointer = trackedChange
            event = withTimeoutOrNull(timeoutMs) { awaitPointerEvent(PointerEventPass.Initial) }
        }

        if (!longPressTriggered || (draggedNodeId == null && draggedNoteId == null)) return

        var lastMovePosition = trackingPointer.position
        while (true) {
            // The drag phase reads the Main pass and waits with no timeout, so it runs until the
            // tracked pointer lifts or disappears from the event.
            val moveEvent = awaitPointerEvent(PointerEventPass.Main)
            val movedChange = moveEvent.changes.firstOrNull { it.id == trackingPointer.id }

            if (movedChange == null || !movedChange.pressed) {
                if (draggedNodeId != null) {
                    DebugLogger.d("NodeDrag", "Drag ended for node $draggedNodeId")
                    currentOnNodeDragEnd.value?.invoke()
                } else if (draggedNoteId != null) {
                    DebugLogger.d("NoteDrag", "Drag ended for note $draggedNoteId")
                    currentOnNoteDragEnd.value?.invoke()
                }
                break
            }

            // Deltas are taken from the previous move and then divided by scale: a 10-pixel move
            // at scale 2 becomes a 5-unit shift in graph space.
            val deltaX = movedChange.position.x - lastMovePosition.x
            val deltaY = movedChange.position.y - lastMovePosition.y
            if (Offset(deltaX, deltaY) != Offset.Zero) {
                val scaledDeltaX = deltaX / currentScaleState.value
                val scaledDeltaY = deltaY / currentScaleState.value
                currentOnNodeDrag.value?.invoke(Offset(scaledDeltaX, scaledDeltaY))
            }
            lastMovePosition = movedChange.position
            movedChange.consume()
        }
    }
}
