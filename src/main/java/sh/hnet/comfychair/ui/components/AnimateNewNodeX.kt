package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import sh.hnet.comfychair.workflow.WorkflowNode

/**
 * Animate new node to its x position
 */
suspend fun animateNewNodeX(
    newState: AnimatedNodeState,
    node: WorkflowNode,
    animationSpec: FiniteAnimationSpec<Float>
) {
    // Moves the new state from its current x to node.x.
    newState.x.animateTo(node.x, animationSpec)
}
