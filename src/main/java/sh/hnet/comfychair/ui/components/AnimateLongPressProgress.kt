/*
 * Moves long-press progress to 1 over 500 ms while a slot is held, or back to 0 over 150 ms once
 * it clears.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import sh.hnet.comfychair.workflow.SlotPosition

/**
 * Animates long-press progress
 */
suspend fun animateLongPressProgress(
    longPressProgress: Animatable<Float, AnimationVector1D>,
    longPressSlot: MutableState<SlotPosition?>
) {
    // Only whether a slot is set matters here, not which slot it is.
    if (longPressSlot.value != null) {
        longPressProgress.animateTo(1f, tween(500, easing = FastOutSlowInEasing))
    } else {
        // A tween's length does not depend on its start, so an early release at 0.6 still returns
        // to 0 in 150 ms.
        longPressProgress.animateTo(0f, tween(150, easing = FastOutSlowInEasing))
    }
}
