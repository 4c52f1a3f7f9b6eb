/*
 * Animates a tracked edge's alpha from its current value back to fully opaque.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec

internal suspend fun fadeInExistingEdge(
  existing: AnimatedEdgeState,
  animationSpec: FiniteAnimationSpec<Float>,
) {
  existing.alpha.animateTo(1f, animationSpec)
}
