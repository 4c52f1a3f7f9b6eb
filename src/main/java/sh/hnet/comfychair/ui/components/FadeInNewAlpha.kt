package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec

/** Fades in a new group's alpha to fully visible. */
internal suspend fun fadeInNewAlpha(newState: AnimatedGroupState, animationSpec: FiniteAnimationSpec<Float>) {
    // 1f is fully opaque; suspends until reached or the animation is cancelled.
    newState.alpha.animateTo(1f, animationSpec)
}
