package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FiniteAnimationSpec
import sh.hnet.comfychair.workflow.GraphDetailLevel

/**
 * Moves the overview progress between 0 and 1 depending on
 * whether the current [level] is [GraphDetailLevel.OVERVIEW]. When [animateChanges] is set the
 * change is animated with [spreadSpec]; otherwise it is snapped to its target.
 */
internal class OverviewProgressAnimator(
    private val level: GraphDetailLevel,
    private val animateChanges: Boolean,
    private val overviewProgress: Animatable<Float, AnimationVector1D>,
    private val spreadSpec: FiniteAnimationSpec<Float>
) {
    suspend operator fun invoke() {
        // Only OVERVIEW maps to 1; every other level maps to 0.
        val target = if (level == GraphDetailLevel.OVERVIEW) 1f else 0f
        if (animateChanges) {
            // This suspends until the target is reached; another animateTo or snapTo on the same
            // Animatable cancels it.
            overviewProgress.animateTo(target, spreadSpec)
        } else {
            overviewProgress.snapTo(target)
        }
    }
}
