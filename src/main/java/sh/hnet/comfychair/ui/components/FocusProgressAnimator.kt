package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.MutableState

/**
 * Drives the transition between focused node sets:
 * when the focused node set really changes, the shown/previous sets roll over and
 * [focusProgress] is re-run 0→1 with [focusSpec].
 */
internal class FocusProgressAnimator(
    private val focusedNodeIds: Set<String>,
    private val focusProgress: Animatable<Float, AnimationVector1D>,
    private val focusSpec: FiniteAnimationSpec<Float>,
    private val shownFocus: MutableState<Set<String>?>,
    private val previousFocus: MutableState<Set<String>?>
) {
    suspend operator fun invoke() {
        // An unchanged focus set returns early, so repeat calls do not restart the animation.
        if (focusedNodeIds == shownFocus.value) return
        previousFocus.value = shownFocus.value
        shownFocus.value = focusedNodeIds
        // Progress restarts from 0 even mid-animation, while previousFocus keeps the old set to
        // blend from.
        focusProgress.snapTo(0f)
        focusProgress.animateTo(1f, focusSpec)
    }
}
