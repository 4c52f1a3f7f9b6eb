/*
 * Raises a node's alpha to fully opaque with the caller's spec, suspending until done.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec

/**
 * Fade in existing node
 */
suspend fun fadeInNode(
    existing: AnimatedNodeState,
    animationSpec: FiniteAnimationSpec<Float>
) {
    existing.alpha.animateTo(1f, animationSpec)
}
