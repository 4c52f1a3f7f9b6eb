/*
 * Drives the canvas camera animation by comparing the current UI state with the editing flag and
 * node id remembered from the previous call.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sh.hnet.comfychair.workflow.WorkflowEditorUiState

// Animates the canvas to the new offset and scale when node editing starts, stops, or switches to another node.
internal suspend fun CoroutineScope.syncEditorTransition(
    wasEditingRef: MutableState<Boolean>,
    previousNodeIdRef: MutableState<String?>,
    isAnimatingTransition: MutableState<Boolean>,
    animatedOffset: Animatable<Offset, AnimationVector2D>,
    animatedScale: Animatable<Float, AnimationVector1D>,
    uiState: State<WorkflowEditorUiState>,
) {
    val isCurrentlyEditing = uiState.value.isEditingNode
    val currentNodeId = uiState.value.selectedNodeForEditing?.id
    // A transition runs when editing starts or stops, or when editing moves to another node:
    // switching from node A to B triggers it, but staying on A does not.
    if (wasEditingRef.value != isCurrentlyEditing ||
        (isCurrentlyEditing && previousNodeIdRef.value != currentNodeId)
    ) {
        isAnimatingTransition.value = true
        // Stopping both animations first cancels any transition still running, so the new targets
        // take over.
        animatedOffset.stop()
        animatedScale.stop()
        launch { animatedOffset.animateTo(uiState.value.offset, tween(250)) }
        // Offset and scale animate at the same time over 250 ms, and only the scale coroutine
        // clears the animating flag when it finishes.
        launch {
            animatedScale.animateTo(uiState.value.scale, tween(250))
            isAnimatingTransition.value = false
        }
    }
    // Storing the current values after the check lets the next call detect a change.
    wasEditingRef.value = isCurrentlyEditing
    previousNodeIdRef.value = uiState.value.selectedNodeForEditing?.id
}
