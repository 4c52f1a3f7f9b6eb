/*
 * Fades a group state's alpha to zero and then removes that group's entry from the shared state
 * map.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.snapshots.SnapshotStateMap

private suspend fun fadeOutGroup(
    existingState: AnimatedGroupState,
    animationSpec: FiniteAnimationSpec<Float>,
    animatedGroupStates: SnapshotStateMap<Int, AnimatedGroupState>,
    groupId: Int,
    fadingState: AnimatedGroupState,
) {
    existingState.alpha.animateTo(targetValue = 0f, animationSpec = animationSpec)
    // Only the state that began fading is removed, so a state stored under this id in the meantime
    // keeps its entry.
    if (animatedGroupStates[groupId] == fadingState) {
        animatedGroupStates.remove(groupId)
    }
}
