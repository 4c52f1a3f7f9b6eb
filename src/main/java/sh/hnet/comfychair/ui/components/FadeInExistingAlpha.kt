package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec

/** Fades in an existing group's alpha to fully visible. */
internal suspend fun fadeInExistingAlpha(existing: AnimatedGroupState, animationSpec: FiniteAnimationSpec<Float>) {
    // 1f is fully opaque; suspends until reached or the animation is cancelled.
    existing.alpha.animateTo(1f, animationSpec)
}
