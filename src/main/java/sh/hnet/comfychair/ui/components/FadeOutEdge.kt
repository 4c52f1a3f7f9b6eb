package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun fadeOutEdge(
  state: AnimatedEdgeState,
  animationSpec: FiniteAnimationSpec<Float>,
  animatedEdgeStates: SnapshotStateMap<EdgeKey, AnimatedEdgeState>,
  edgeKey: EdgeKey,
  fading: AnimatedEdgeState,
) {
  // Suspends until alpha reaches 0, so removal waits for the fade to finish.
  state.alpha.animateTo(0f, animationSpec)
  // Only drop the entry if it was not replaced while fading out.
  if (animatedEdgeStates[edgeKey] === fading) {
    animatedEdgeStates.remove(edgeKey)
  }
}
