/*
 * Tweens the viewport scale over 250 milliseconds toward the editor state's scale, then clears the
 * shared zoom-animation flag.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import sh.hnet.comfychair.workflow.WorkflowEditorUiState

internal suspend fun animateZoomScale(
    animatedScale: Animatable<Float, AnimationVector1D>,
    isAnimatingZoom: MutableState<Boolean>,
    uiState: State<WorkflowEditorUiState>,
) {
    animatedScale.animateTo(uiState.value.scale, tween(250))
    // Reached only when animateTo finishes without being cancelled; runZoomAnimation skips
    // snapping while this flag stays true.
    isAnimatingZoom.value = false
}
