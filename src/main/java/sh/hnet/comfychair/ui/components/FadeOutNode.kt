/*
 * Fades a state's alpha to 0, then removes the node's map entry.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Fade out a removed node
 */
suspend fun fadeOutNode(
    state: AnimatedNodeState,
    animationSpec: FiniteAnimationSpec<Float>,
    animatedNodeStates: SnapshotStateMap<String, AnimatedNodeState>,
    nodeId: String,
    fading: AnimatedNodeState
) {
    state.alpha.animateTo(0f, animationSpec)
    // The identity check leaves the entry alone if another state object was stored under nodeId
    // during the fade.
    if (animatedNodeStates[nodeId] === fading) {
        animatedNodeStates.remove(nodeId)
    }
}
