/*
 * Suspends until the group state's x Animatable reaches the rendered group's x under the given
 * animation spec.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import sh.hnet.comfychair.workflow.RenderedGroup

private suspend fun animateGroupX(
    existingState: AnimatedGroupState,
    group: RenderedGroup,
    animationSpec: FiniteAnimationSpec<Float>,
) {
    existingState.x.animateTo(targetValue = group.x, animationSpec = animationSpec)
}
