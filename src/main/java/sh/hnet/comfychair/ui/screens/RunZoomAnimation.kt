/*
 * Decides how the displayed offset and scale follow the editor state: two concurrent tweens when a
 * zoom was flagged, or an immediate snap otherwise. The three flags are shared Compose state.
 * animateZoomScale clears isAnimatingZoom when its tween completes, and that re-enables snapping.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sh.hnet.comfychair.workflow.WorkflowEditorUiState

// Animates to the new viewport when a zoom change was requested, otherwise snaps to it.
internal suspend fun runZoomAnimation(
    scope: CoroutineScope,
    isAnimatingTransition: MutableState<Boolean>,
    shouldAnimateZoomChange: MutableState<Boolean>,
    isAnimatingZoom: MutableState<Boolean>,
    animatedOffset: Animatable<Offset, AnimationVector2D>,
    animatedScale: Animatable<Float, AnimationVector1D>,
    uiState: State<WorkflowEditorUiState>,
) {
    // While a transition animation runs, the viewport is left untouched.
    if (isAnimatingTransition.value) return
    if (shouldAnimateZoomChange.value) {
        // The flag is cleared before launching, so a later call does not start the tweens again.
        shouldAnimateZoomChange.value = false
        // This is set before the launches, so calls made during the tweens neither snap nor
        // relaunch.
        isAnimatingZoom.value = true
        scope.launch { animateZoomOffset(animatedOffset, uiState) }
        scope.launch { animateZoomScale(animatedScale, isAnimatingZoom, uiState) }
    } else if (!isAnimatingZoom.value) {
        // Snapping is skipped while a zoom tween runs, so it cannot cut that tween short.
        animatedOffset.snapTo(uiState.value.offset)
        animatedScale.snapTo(uiState.value.scale)
    }
}
