/*
 * Moves an existing node's animated x to the node's current x with the caller's spec.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import sh.hnet.comfychair.workflow.WorkflowNode

/**
 * Animate existing node x position
 */
suspend fun animateNodeX(
    existing: AnimatedNodeState,
    node: WorkflowNode,
    animationSpec: FiniteAnimationSpec<Float>
) {
    existing.x.animateTo(node.x, animationSpec)
}
