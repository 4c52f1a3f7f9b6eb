/*
 * Fades a newly created edge state in, animating its alpha up to 1.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec

internal suspend fun fadeInNewEdge(
  newState: AnimatedEdgeState,
  animationSpec: FiniteAnimationSpec<Float>,
) {
  newState.alpha.animateTo(1f, animationSpec)
}
