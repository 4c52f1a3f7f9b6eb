/*
 * Suspends while the viewport offset tweens over 250 milliseconds toward the offset in the current
 * editor state.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import sh.hnet.comfychair.workflow.WorkflowEditorUiState

internal suspend fun animateZoomOffset(
    animatedOffset: Animatable<Offset, AnimationVector2D>,
    uiState: State<WorkflowEditorUiState>,
) {
    // The target is read once when the call starts, so later state changes do not retarget this
    // tween.
    animatedOffset.animateTo(uiState.value.offset, tween(250))
}
