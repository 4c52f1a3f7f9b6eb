/*
 * Detects a long press on an output slot of the workflow graph while editing. Each gesture's first
 * touch is mapped into graph coordinates and tested against output slots at full detail. A hit is
 * then watched until it is held past 500 ms, released, or dragged away. longPressSlot is shared
 * state: it holds the hit slot while the press is pending and is set back to null at each break
 * from the watch loop. Offset, scale, level and graph are read through State objects on every
 * gesture, so changes between gestures apply without recreating the handler.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.sqrt

import sh.hnet.comfychair.workflow.GraphDetailLevel
import sh.hnet.comfychair.workflow.SlotPosition
import sh.hnet.comfychair.workflow.WorkflowGraph

class LongPressSlotHandler(
    private val isEditMode: Boolean,
    private val onOutputSlotLongPressed: ((SlotPosition) -> Unit)?,
    private val currentOffsetState: State<Offset>,
    private val currentScaleState: State<Float>,
    private val currentLevel: State<GraphDetailLevel>,
    private val currentGraphState: State<WorkflowGraph>,
    private val touchSlotRadiusPx: Float,
    private val slotHitRadius: Float,
    private val longPressSlot: MutableState<SlotPosition?>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // If either condition is false, the handler returns at once and watches no gestures.
        if (isEditMode && onOutputSlotLongPressed != null) {
            awaitEachGesture {
                // With requireUnconsumed = false, a down that another handler already consumed
                // still starts a slot check.
                val down = awaitFirstDown(requireUnconsumed = false)
                val downTime = System.currentTimeMillis()
                // Converts from screen to graph coordinates by undoing the pan and then the zoom;
                // a touch at x 300 with offset x 100 and scale 2 gives graph x 100.
                val dsx = (down.position.x - currentOffsetState.value.x) / currentScaleState.value
                val dsy = (down.position.y - currentOffsetState.value.y) / currentScaleState.value
                if (currentLevel.value == GraphDetailLevel.FULL) {
                    val sHit = socketRadius(touchSlotRadiusPx, slotHitRadius, currentScaleState.value)
                    val hit = findOutputSlotAt(dsx, dsy, currentGraphState.value.nodes, sHit)
                    if (hit != null) {
                        longPressSlot.value = hit
                        var curChange: PointerInputChange = down
                        val pollMs = 50L
                        // Both values are milliseconds, and the 500 ms hold is measured from
                        // downTime, not from the first poll.
                        val lpMs = 500L
                        // Poll until the press is held long enough, released, or moved too far.
                        var event = withTimeoutOrNull(pollMs) { awaitInitialEvent() }
                        while (true) {
                            val elapsed = System.currentTimeMillis() - downTime
                            // The hold threshold is checked before the latest event is inspected,
                            // so the callback fires only if currentEvent still shows this pointer
                            // pressed.
                            if (elapsed > lpMs) {
                                val pc = currentEvent.changes.find { it.id == curChange.id }
                                if (pc != null && pc.pressed) onOutputSlotLongPressed(hit)
                                longPressSlot.value = null
                                // Waits here until this press ends, then leaves the loop.
                                waitForUpOrCancellation()
                                break
                            }
                            // A null event means the 50 ms poll timed out with no input, so only
                            // the elapsed time is rechecked.
                            if (event != null) {
                                val pc = event.changes.find { it.id == curChange.id }
                                if (pc == null || !pc.pressed) {
                                    longPressSlot.value = null
                                    break
                                }
                                val ddx = pc.position.x - down.position.x
                                val ddy = pc.position.y - down.position.y
                                // Movement is measured in screen pixels from the original down
                                // position, so the 20 px tolerance does not change with zoom.
                                if (sqrt(ddx * ddx + ddy * ddy) > 20f) {
                                    longPressSlot.value = null
                                    break
                                }
                                curChange = pc
                            }
                            event = withTimeoutOrNull(pollMs) { awaitInitialEvent() }
                        }
                    }
                }
            }
        }
    }
}
