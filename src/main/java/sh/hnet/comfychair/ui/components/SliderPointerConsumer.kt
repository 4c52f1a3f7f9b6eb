package sh.hnet.comfychair.ui.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Consumes pointer events unless the gesture began on a slider; clears the
 * slider flag once all pointers are released.
 */
internal suspend fun AwaitPointerEventScope.consumeSliderPointers(
    gestureOnSlider: BooleanArray,
) {
    while (true) {
        val event = awaitPointerEvent()
        // Gestures that did not begin on a slider are fully consumed; slider gestures pass through
        // untouched.
        if (!gestureOnSlider[0]) {
            event.changes.forEach { it.consume() }
        }
        // With no pointer pressed the gesture is over, so the flag is reset before the next one.
        if (event.changes.none { it.pressed }) {
            gestureOnSlider[0] = false
            break
        }
    }
}
