/*
 * Adds a vertical pull-to-dismiss gesture for a full-screen viewer, with the offset, threshold and
 * settle animation held in ViewerDismissState. Each gesture waits for the touch slop and then
 * pauses playback. Every vertical move is fed to the state through coroutines launched in the
 * composition's scope, because the drag callback is not suspending. On release the viewer either
 * dismisses, or settles back and resumes playback.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import kotlinx.coroutines.launch

/** The pull-to-dismiss state of a viewer, kept for the composition. */
@Composable
fun rememberViewerDismissState(): ViewerDismissState = remember { ViewerDismissState() }

/**
 * Pull down to dismiss: a one-finger drag that starts downward moves the viewer with [state];
 * let go past the threshold and [onDismiss] runs, else it settles back and [onResume] gets what
 * [onPause] returned when the drag began (whether a video was playing). Sideways drags are left
 * to the pager, and drags a child took (the zoomed image pans) are left alone.
 */
@Composable
fun Modifier.viewerSwipeToDismiss(
    state: ViewerDismissState,
    onPause: () -> Boolean,
    onDismiss: () -> Unit,
    onResume: (wasPlaying: Boolean) -> Unit,
): Modifier {
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets the long-lived pointerInput block, keyed only on state, call the
    // latest callbacks without restarting.
    val pause by rememberUpdatedState(onPause)
    val dismiss by rememberUpdatedState(onDismiss)
    val resume by rememberUpdatedState(onResume)
    return pointerInput(state) {
        awaitEachGesture {
            // requireUnconsumed is false so tracking starts even on a press a child already
            // consumed; the slop check below then skips moves that were consumed.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Only a downward drag of one finger that no child took counts; anything else never
            // reaches the slop, and the wait ends with null.
            val slop = awaitVerticalTouchSlopOrCancellation(down.id) { change, over ->
                if (over > 0f && !change.isConsumed && currentEvent.changes.count { it.pressed } == 1) {
                    change.consume()
                }
            }
            // A gesture that starts while the viewer is closing is ignored.
            if (slop == null || state.closing) return@awaitEachGesture
            val wasPlaying = pause()
            state.start()
            // The move that crossed the slop was consumed above, so its offset is read while
            // ignoring consumption.
            scope.launch { state.dragBy(slop.positionChangeIgnoreConsumed().y) }
            // verticalDrag returns false when the pointer is cancelled. In that case the viewer
            // settles back even past the threshold.
            val ended = verticalDrag(slop.id) { change ->
                val dy = change.positionChange().y
                scope.launch { state.dragBy(dy) }
                change.consume()
            }
            if (ended && state.pastThreshold) {
                dismiss()
            } else {
                // Resume runs after settle finishes, so playback restarts only once the viewer is
                // back in place.
                scope.launch {
                    state.settle()
                    resume(wasPlaying)
                }
            }
        }
    }
}
