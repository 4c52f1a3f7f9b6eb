/*
 * Builds a pointer-input handler that, in edit mode, detects a long press on a workflow input slot
 * and reports it. Each gesture's first touch is mapped from screen to graph coordinates with the
 * current offset and scale, then hit-tested against input slots at FULL detail. While a slot is
 * held, longPressSlot marks it, and it is cleared when the press ends, drifts or fires. State
 * parameters are read through value at event time, so each gesture uses the latest pan, zoom and
 * graph.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

import sh.hnet.comfychair.workflow.ConnectionModeState
import sh.hnet.comfychair.workflow.GraphDetailLevel
import sh.hnet.comfychair.workflow.NodeTypeDefinition
import sh.hnet.comfychair.workflow.SlotPosition
import sh.hnet.comfychair.workflow.WorkflowGraph

internal fun workflowGraphLongPressHandler(
    isEditMode: Boolean,
    onInputSlotLongPressed: ((SlotPosition) -> Unit)?,
    currentOffsetState: androidx.compose.runtime.State<androidx.compose.ui.geometry.Offset>,
    currentScaleState: androidx.compose.runtime.State<Float>,
    currentLevel: androidx.compose.runtime.State<GraphDetailLevel>,
    currentGraphState: androidx.compose.runtime.State<WorkflowGraph>,
    currentNodeDefinitions: androidx.compose.runtime.State<Map<String, NodeTypeDefinition>>,
    currentConnectionModeState: androidx.compose.runtime.State<ConnectionModeState?>,
    touchSlotRadiusPx: Float,
    slotHitRadius: Float,
    longPressSlot: MutableState<SlotPosition?>
): PointerInputEventHandler = PointerInputEventHandler {
    // Outside edit mode, or without a callback, no gesture loop runs and touches are left alone.
    if (isEditMode && onInputSlotLongPressed != null) {
        awaitEachGesture {
            // Not requiring an unconsumed down lets this detector see presses that another
            // detector has already consumed.
            val down = awaitFirstDown(requireUnconsumed = false)
            val pressPosition = down.position
            val pressTime = System.currentTimeMillis()
            // Inverts screen = graph * scale + offset, e.g. touch x 300 with offset 100 and scale
            // 2 gives graphX 100.
            val graphX = (down.position.x - currentOffsetState.value.x) / currentScaleState.value
            val graphY = (down.position.y - currentOffsetState.value.y) / currentScaleState.value

            if (currentLevel.value == GraphDetailLevel.FULL) {
                val touchSocketRadius = socketRadius(touchSlotRadiusPx, slotHitRadius, currentScaleState.value)
                val slot = findInputSlotAt(
                    graphX, graphY,
                    currentGraphState.value.nodes,
                    touchSocketRadius,
                    currentNodeDefinitions.value,
                    currentConnectionModeState.value == null
                )

                if (slot != null) {
                    longPressSlot.value = slot
                    var currentPointerId = down.id
                    // The 50 ms timeout wakes the loop even when no pointer events arrive, so the
                    // 500 ms check can run while the finger stays still.
                    var event = withTimeoutOrNull(50L) { awaitPointerEvent() }
                    // Poll in short intervals until the press is released, moves too far or lasts long enough
                    while (true) {
                        val elapsed = System.currentTimeMillis() - pressTime
                        if (elapsed > 500) {
                            // currentEvent holds the latest event seen, which covers the case
                            // where the last poll timed out.
                            val stillPressed = currentEvent.changes.any { it.id == currentPointerId && it.pressed }
                            if (stillPressed) {
                                onInputSlotLongPressed(slot)
                            }
                            longPressSlot.value = null
                            // Consuming the rest of the gesture keeps it from being handled as a
                            // new press.
                            waitForUpOrCancellation()
                            break
                        }

                        if (event != null) {
                            val change = event.changes.firstOrNull { it.id == currentPointerId }
                            // A lifted or missing pointer ends the attempt without firing.
                            if (change == null || !change.pressed) {
                                longPressSlot.value = null
                                break
                            }
                            val movement = (change.position - pressPosition).getDistance()
                            // Moving more than 20 px from the press point, as in a pan, cancels
                            // the long press.
                            if (movement > 20f) {
                                longPressSlot.value = null
                                break
                            }
                            currentPointerId = change.id
                        }
                        event = withTimeoutOrNull(50L) { awaitPointerEvent() }
                    }
                }
            }
        }
    }
}
