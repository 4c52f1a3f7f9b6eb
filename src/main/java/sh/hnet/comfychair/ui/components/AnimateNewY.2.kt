package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import sh.hnet.comfychair.workflow.RenderedGroup

/** Animates a new group's y position to its target value. */
internal suspend fun animateNewY(newState: AnimatedGroupState, group: RenderedGroup, animationSpec: FiniteAnimationSpec<Float>) {
    // Suspends until y reaches group.y or the animation is cancelled.
    newState.y.animateTo(group.y, animationSpec)
}
