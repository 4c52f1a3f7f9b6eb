/*
 * Reconciles the animated edge map with the graph's current edges, fading out edges that vanished
 * and fading in new or partly faded ones. Each key combines source node, output index, target node
 * and input name. Fade-outs run in fadeScope, while fade-ins run in the receiver scope.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sh.hnet.comfychair.workflow.WorkflowGraph

internal suspend fun CoroutineScope.updateEdgeStates(
  graph: WorkflowGraph,
  appearInPlace: Boolean,
  animatedEdgeStates: SnapshotStateMap<EdgeKey, AnimatedEdgeState>,
  fadeScope: CoroutineScope,
  animationSpec: FiniteAnimationSpec<Float>,
) {
  val activeKeys =
    graph.edges
      .map {
        EdgeKey(
          it.sourceNodeId,
          it.sourceOutputIndex,
          it.targetNodeId,
          it.targetInputName,
        )
      }.toSet()

  // With appearInPlace and no tracked edges yet, edges show at full opacity instead of fading in.
  val firstApplicationAppears = appearInPlace && animatedEdgeStates.isEmpty()

  // Iterates a copy of the keys because the map is written inside the loop.
  for (key in animatedEdgeStates.keys.toList()) {
    if (key !in activeKeys) {
      val state = animatedEdgeStates[key] ?: continue
      // Skips entries already fading or lacking edge data, so no second fade-out is launched for
      // them.
      if (state.isFadingOut || state.edgeData == null) continue
      val fading = state.copy(isFadingOut = true)
      animatedEdgeStates[key] = fading
      fadeScope.launch { fadeOutEdge(state, animationSpec, animatedEdgeStates, key, fading) }
    }
  }

  for (edge in graph.edges) {
    val key =
      EdgeKey(
        edge.sourceNodeId,
        edge.sourceOutputIndex,
        edge.targetNodeId,
        edge.targetInputName,
      )
    val existing = animatedEdgeStates[key]
    // An edge that returns while fading out gets a fresh state starting at 0; the old fade-out's
    // identity check then leaves that new entry in place.
    if (existing != null && !existing.isFadingOut) {
      animatedEdgeStates[key] = existing.copy(edgeData = edge)
      if (existing.alpha.value != 1f) {
        launch { fadeInExistingEdge(existing, animationSpec) }
      }
    } else if (firstApplicationAppears) {
      animatedEdgeStates[key] = AnimatedEdgeState(Animatable(1f), edge)
    } else {
      val newState = AnimatedEdgeState(Animatable(0f), edge)
      animatedEdgeStates[key] = newState
      launch { fadeInNewEdge(newState, animationSpec) }
    }
  }
}
