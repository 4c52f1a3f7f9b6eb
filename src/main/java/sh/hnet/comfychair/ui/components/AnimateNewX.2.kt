package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import sh.hnet.comfychair.workflow.RenderedGroup

/** Animates a new group's x position to its target value. */
internal suspend fun animateNewX(newState: AnimatedGroupState, group: RenderedGroup, animationSpec: FiniteAnimationSpec<Float>) {
    // Suspends until x reaches group.x or the animation is cancelled.
    newState.x.animateTo(group.x, animationSpec)
}
