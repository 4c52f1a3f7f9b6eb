package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged

/**
 * Pan/zoom handling for the graph canvas: reads pointer gestures and resolves them to a
 * scale/offset transform (consuming all pointer events while a node is being dragged),
 * delegating the actual update to the caller via [onTransform].
 */
internal class GraphTransformGestureHandler(
    private val enableManualTransform: Boolean,
    private val currentDraggingNodeId: State<String?>,
    private val currentScaleState: State<Float>,
    private val currentOffsetState: State<Offset>,
    private val onTransform: (newScale: Float, newOffset: Offset) -> Unit
) {
    @Suppress("KotlinConstantConditions")
    suspend operator fun invoke(scope: PointerInputScope) {
        // Manual transform (pan/zoom) gesture handling - can be enabled/disabled by caller.
        if (enableManualTransform) {
            scope.awaitEachGesture {
                // requireUnconsumed is false, so a pan or zoom still starts when a node under the
                // finger has already consumed the down event.
                awaitFirstDown(requireUnconsumed = false)

                do {
                    val event = awaitPointerEvent()

                    // Only handle transform gestures if not dragging a node
                    if (currentDraggingNodeId.value != null) {
                        // While a node is dragged, every change is consumed so the drag does not
                        // also move the canvas.
                        event.changes.forEach { it.consume() }
                        // In a do-while, continue jumps to the while check, so the gesture still
                        // ends once every pointer is lifted.
                        continue
                    }

                    val zoom = event.calculateZoom()
                    val pan = event.calculatePan()
                    val centroid = event.calculateCentroid()

                    if (zoom != 1f || pan != Offset.Zero) {
                        val currentScale = currentScaleState.value
                        // Scale is clamped to 0.2..3; at 2.8 a zoom of 1.5 gives 3, not 4.2.
                        val newScale = (currentScale * zoom).coerceIn(0.2f, 3f)
                        val currentOffset = currentOffsetState.value

                        // Calculate new offset to zoom towards the centroid.
                        // Formula: newOffset = centroid - (centroid - oldOffset) * (newScale / oldScale) + pan
                        val scaleFactor = newScale / currentScale
                        // The point under the centroid stays put: centroid x 100, offset 0, scale
                        // 1 to 2 gives 100 - 100*2 = -100.
                        val newOffset = Offset(
                            x = centroid.x - (centroid.x - currentOffset.x) * scaleFactor + pan.x,
                            y = centroid.y - (centroid.y - currentOffset.y) * scaleFactor + pan.y
                        )

                        onTransform(newScale, newOffset)
                    }

                    // Consume move events to prevent conflicts
                    event.changes.forEach { if (it.positionChanged()) it.consume() }

                } while (event.changes.any { it.pressed })
            }
        }
    }
}
