/*
 * Keeps a map of animation states, keyed by node id, in step with the nodes of a workflow graph.
 * Nodes no longer in the graph are marked as fading and faded out on fadeScope. Their entries are
 * dropped only if nothing has replaced them since. Nodes still present glide to their new
 * coordinates, or snap there if just dropped, and return to full opacity. New nodes animate in
 * from the origin, or appear in place on a first load. Position and fade-in animations run as
 * children of the receiver scope.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sh.hnet.comfychair.workflow.WorkflowGraph

private suspend fun CoroutineScope.animateWorkflowNodes(
    graph: WorkflowGraph,
    appearInPlace: Boolean,
    animatedNodeStates: SnapshotStateMap<String, AnimatedNodeState>,
    fadeScope: CoroutineScope,
    animationSpec: FiniteAnimationSpec<Float>,
    justDroppedNodeId: String?,
    onJustDroppedNodeRendered: (() -> Unit)?,
) {
    // Built once so that each removal check below is a set lookup.
    val currentNodeIds = graph.nodes.map { it.id }.toSet()
    // True only when appearInPlace is set and nothing is tracked yet; with appearInPlace false,
    // even an empty map makes every node animate in.
    val isFirstTimeLoad = appearInPlace && animatedNodeStates.isEmpty()

    // Detect removed nodes and start fade-out
    for (nodeId in animatedNodeStates.keys.toList()) {
        if (nodeId !in currentNodeIds) {
            val existingState = animatedNodeStates[nodeId]
            // Entries already fading are skipped, so a repeated update does not start a second
            // fade; entries without nodeData are left as they are.
            if (existingState != null && !existingState.isFadingOut && existingState.nodeData != null) {
                val updatedState = existingState.copy(isFadingOut = true)
                animatedNodeStates[nodeId] = updatedState
                // Launched on fadeScope rather than the receiver, so the fade is not a child of
                // this call's scope.
                fadeScope.launch {
                    // The data-class copy shares this Animatable, so the fade is the one
                    // updatedState shows.
                    existingState.alpha.animateTo(0f, animationSpec)
                    // Only remove if the entry is still this fading state
                    if (animatedNodeStates[nodeId] === updatedState) {
                        animatedNodeStates.remove(nodeId)
                    }
                }
            }
        }
    }

    // Update or add nodes
    for (node in graph.nodes) {
        val existingState = animatedNodeStates[node.id]

        // A node that comes back while fading fails this test and gets a fresh state, which makes
        // the identity check in the fade job skip its removal.
        if (existingState != null && !existingState.isFadingOut) {
            val targetX = node.x
            val targetY = node.y
            if (existingState.x.value != targetX || existingState.y.value != targetY) {
                if (node.id == justDroppedNodeId) {
                    // Just-dropped node: jump straight to its new position
                    existingState.x.snapTo(targetX)
                    existingState.y.snapTo(targetY)
                    // The callback fires only when the position actually changed.
                    onJustDroppedNodeRendered?.invoke()
                } else {
                    launch { existingState.x.animateTo(node.x, animationSpec) }
                    launch { existingState.y.animateTo(node.y, animationSpec) }
                }
            }
            // The copy keeps the same Animatables, so animations already running carry over to the
            // new entry.
            animatedNodeStates[node.id] = existingState.copy(
                nodeData = node
            )
            // Bring a partially faded node back to full opacity
            if (existingState.alpha.value != 1f) {
                launch { existingState.alpha.animateTo(1f, animationSpec) }
            }
        } else if (isFirstTimeLoad) {
            // First-time load while appearInPlace: no fade, just position instantly
            animatedNodeStates[node.id] = AnimatedNodeState(
                x = Animatable(node.x),
                y = Animatable(node.y),
                alpha = Animatable(1f),
                nodeData = node
            )
        } else {
            // New node - fade/animate in
            val newState = AnimatedNodeState(
                x = Animatable(0f),
                y = Animatable(0f),
                alpha = Animatable(0f),
                nodeData = node
            )
            // A node at (120, 40) starts at (0, 0) with alpha 0, so it slides from the origin
            // while fading in.
            animatedNodeStates[node.id] = newState
            // Animate in
            launch { newState.x.animateTo(node.x, animationSpec) }
            launch { newState.y.animateTo(node.y, animationSpec) }
            launch { newState.alpha.animateTo(1f, animationSpec) }
        }
    }
}
