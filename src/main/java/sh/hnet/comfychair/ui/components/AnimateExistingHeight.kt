package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import sh.hnet.comfychair.workflow.RenderedGroup

/** Animates an existing group's height to a new value. */
internal suspend fun animateExistingHeight(existing: AnimatedGroupState, group: RenderedGroup, animationSpec: FiniteAnimationSpec<Float>) {
    // Suspends until the height reaches group.height or the animation is cancelled.
    existing.height.animateTo(group.height, animationSpec)
}
