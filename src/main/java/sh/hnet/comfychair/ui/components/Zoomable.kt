/*
 * Gives a layout pinch-zoom, pan, double-tap zoom and a single-tap callback, all driven by one
 * shared ZoomState. rememberZoomState keeps a single state across recompositions, pushes the
 * latest content size and tap callback into it, and resets it whenever resetKey changes. The
 * zoomable modifier feeds the container size into that state and runs a gesture loop that changes
 * scale and offset through transformBy, panBy and toggleZoom. A graphics layer then reads scale
 * and offset back to draw the content. A single tap is reported only after the double-tap window
 * ends without a second tap.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Largest total finger travel, summed over every move, for a press to still count as a tap.
 */
private const val TAP_SLOP_PX = 30f
private const val TAP_TIMEOUT_MS = 300L
/**
 * Also the delay before a single tap fires. For example, a tap released at 1000 ms followed by a
 * tap released at 1250 ms is 250 ms apart, so it becomes a double tap.
 */
private const val DOUBLE_TAP_TIMEOUT_MS = 300L
private const val DOUBLE_TAP_SLOP_PX = 100f

@Composable
fun rememberZoomState(
    contentSize: IntSize,
    resetKey: Any? = Unit,
    onSingleTap: () -> Unit = {},
): ZoomState {
    val zoomState = remember { ZoomState() }

    // Runs after each successful composition, so the remembered state always holds the newest size
    // and callback without being recreated.
    SideEffect {
        zoomState.contentSize = contentSize
        zoomState.onSingleTap = onSingleTap
    }

    // Also runs on the first composition, so the state starts from a reset.
    LaunchedEffect(resetKey) {
        zoomState.reset()
    }

    return zoomState
}

/**
 * Adds pinch-to-zoom and pan gestures to a layout.
 */
fun Modifier.zoomable(state: ZoomState): Modifier = this
    .onSizeChanged { state.containerSize = it }
    .pointerInput(state) {
        zoomGestures(state)
    }
    .graphicsLayer {
        scaleX = state.scale
        scaleY = state.scale
        translationX = state.offset.x
        translationY = state.offset.y
    }

/**
 * These locals sit outside awaitEachGesture so they survive from one gesture to the next, which
 * lets a tap see the tap before it.
 */
private suspend fun PointerInputScope.zoomGestures(state: ZoomState) = coroutineScope {
    var zoomAnimation: Job? = null
    var pendingSingleTap: Job? = null
    var lastTapUptime = 0L
    var lastTapPosition = Offset.Zero

    awaitEachGesture {
        // Passing false lets a gesture start even when a child has already consumed the down
        // event.
        val firstDown = awaitFirstDown(requireUnconsumed = false)
        // A new touch stops any running double-tap zoom animation.
        zoomAnimation?.cancel()
        var panning = false
        var hasMultitouch = false
        var totalDragDistance = 0f
        var lastUptime: Long

        do {
            val event = awaitPointerEvent()
            // Once the loop ends, this holds the time of the release.
            lastUptime = event.changes.first().uptimeMillis
            if (event.changes.size >= 2) {
                val zoomChange = event.calculateZoom()
                val panChange = event.calculatePan()
                if (zoomChange != 1f || panChange != Offset.Zero) {
                    state.transformBy(
                        zoom = zoomChange,
                        pan = panChange,
                        centroid = event.calculateCentroid(),
                    )
                    panning = true
                }
                // Moved pointers are consumed so that other gesture handlers do not also act on
                // the pinch.
                event.changes.forEach { change ->
                    if (change.positionChanged()) change.consume()
                }
                hasMultitouch = true
            } else {
                // Pan only when already zoomed. At scale == 1 a single-finger
                // drag is left unconsumed.
                val change = event.changes.first()
                if (change.positionChanged()) {
                    val drag = change.position - change.previousPosition
                    totalDragDistance += drag.getDistance()
                    if (state.scale > 1f) {
                        state.panBy(drag)
                        change.consume()
                        panning = true
                    }
                }
            }
        } while (event.changes.any { it.pressed })

        // For example, a 200 ms press drifting 12 px with one finger counts as a tap. A 350 ms
        // press, 40 px of travel, or any pan does not.
        val isSingleFingerTap = !panning &&
            !hasMultitouch &&
            (lastUptime - firstDown.uptimeMillis) < TAP_TIMEOUT_MS &&
            totalDragDistance < TAP_SLOP_PX

        // Any new gesture cancels a pending single tap, so two quick taps become one double tap
        // rather than two single taps.
        pendingSingleTap?.cancel()
        if (!isSingleFingerTap) {
            // A non-tap gesture breaks the chain, so the next tap cannot pair with an older one.
            lastTapUptime = 0L
        } else if (
            lastTapUptime > 0 &&
            lastUptime - lastTapUptime < DOUBLE_TAP_TIMEOUT_MS &&
            (firstDown.position - lastTapPosition).getDistance() < DOUBLE_TAP_SLOP_PX
        ) {
            lastTapUptime = 0L
            // The job is launched in the gesture scope and kept so that the next touch can cancel
            // it.
            zoomAnimation = launch { state.toggleZoom(firstDown.position) }
        } else {
            lastTapUptime = lastUptime
            lastTapPosition = firstDown.position
            pendingSingleTap = launch {
                delay(DOUBLE_TAP_TIMEOUT_MS)
                state.onSingleTap()
            }
        }
    }
}
