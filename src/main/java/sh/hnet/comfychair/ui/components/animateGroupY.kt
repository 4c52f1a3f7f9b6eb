/*
 * Suspends until the group state's y Animatable reaches the rendered group's y under the given
 * animation spec.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import sh.hnet.comfychair.workflow.RenderedGroup

private suspend fun animateGroupY(
    existingState: AnimatedGroupState,
    group: RenderedGroup,
    animationSpec: FiniteAnimationSpec<Float>,
) {
    existingState.y.animateTo(targetValue = group.y, animationSpec = animationSpec)
}
