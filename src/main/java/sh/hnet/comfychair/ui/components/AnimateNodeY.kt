/*
 * Moves an existing node's animated y to the node's y, suspending until the animation ends.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import sh.hnet.comfychair.workflow.WorkflowNode

suspend fun animateNodeY(
    existing: AnimatedNodeState,
    node: WorkflowNode,
    animationSpec: FiniteAnimationSpec<Float>
) {
    existing.y.animateTo(node.y, animationSpec)
}
