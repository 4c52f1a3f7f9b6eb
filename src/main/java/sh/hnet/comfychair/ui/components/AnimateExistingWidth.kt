package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import sh.hnet.comfychair.workflow.RenderedGroup

/** Animates an existing group's width to a new value. */
internal suspend fun animateExistingWidth(existing: AnimatedGroupState, group: RenderedGroup, animationSpec: FiniteAnimationSpec<Float>) {
    // Suspends until the width reaches group.width or the animation is cancelled.
    existing.width.animateTo(group.width, animationSpec)
}
