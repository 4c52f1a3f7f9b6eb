/*
 * Installs the node and note drag gesture on the workflow graph canvas, but only in edit mode with
 * manual placement enabled. It runs one long-press-then-drag gesture per pointer sequence, with a
 * 500 ms long-press timeout and a 20-pixel movement tolerance.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import sh.hnet.comfychair.workflow.WorkflowGraph
import sh.hnet.comfychair.workflow.WorkflowNote

internal class WorkflowGraphCanvasDragHandler(
    private val isEditMode: Boolean,
    private val currentIsManualPlacementEnabled: State<Boolean>,
    private val currentOffsetState: State<Offset>,
    private val currentScaleState: State<Float>,
    private val currentGraphState: State<WorkflowGraph>,
    private val currentNotes: State<List<WorkflowNote>>,
    private val currentOnNodeDragStart: State<((String) -> Unit)?>,
    private val currentOnNoteDragStart: State<((Int) -> Unit)?>,
    private val currentOnNodeDragEnd: State<(() -> Unit)?>,
    private val currentOnNoteDragEnd: State<(() -> Unit)?>,
    private val currentOnNodeDrag: State<((Offset) -> Unit)?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Both flags are read once when invoke starts, and gestures awaited below do not recheck
        // the placement flag if it changes later.
        if (!isEditMode || !currentIsManualPlacementEnabled.value) return

        // awaitEachGesture waits for all pointers to lift between gestures, and a fresh gesture
        // object with no leftover state is built for each one.
        awaitEachGesture {
            with(
                WorkflowGraphCanvasDragGesture(
                    currentOffsetState = currentOffsetState,
                    currentScaleState = currentScaleState,
                    currentGraphState = currentGraphState,
                    currentNotes = currentNotes,
                    longPressTimeout = 500L,
                    currentOnNodeDragStart = currentOnNodeDragStart,
                    currentOnNoteDragStart = currentOnNoteDragStart,
                    movementTolerance = 20f,
                    currentOnNodeDragEnd = currentOnNodeDragEnd,
                    currentOnNoteDragEnd = currentOnNoteDragEnd,
                    currentOnNodeDrag = currentOnNodeDrag
                )
            ) {
                // runGesture is an extension on AwaitPointerEventScope, so it is called through
                // with, which brings the gesture object in as a receiver.
                runGesture()
            }
        }
    }
}
