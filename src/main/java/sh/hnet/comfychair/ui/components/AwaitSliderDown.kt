package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Tags the gesture as a slider drag on a Down event. Runs on the Initial pass,
 * ahead of the Main-pass consumer, so the flag is set before that consumer
 * sees the event. Already consumed Downs count too.
 */
internal suspend fun AwaitPointerEventScope.awaitSliderDown(
    gestureOnSlider: BooleanArray,
) {
    // Suspends until the first pointer of this gesture goes down.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Element 0 is the flag shared with consumeSliderPointers, which clears it on release.
    gestureOnSlider[0] = true
}
