package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Interactive pull-to-dismiss state of a viewer.
 */
class ViewerDismissState {
    private val offsetAnim = Animatable(0f)
    private val backAnim = Animatable(0f)
    private val alphaAnim = Animatable(1f)
    /**
     * With a height of 0 the threshold is 0, so drag progress stays 0 and pastThreshold stays
     * false. Example: height 800 gives threshold 200, and a 100 px drag gives progress 0.5.
     */
    var containerHeight by mutableIntStateOf(0)
    var active by mutableStateOf(false)
        private set
    var closing by mutableStateOf(false)
        private set

    // Commit threshold: the fraction of the container height the drag must
    // travel to commit the dismiss.
    private val threshold get() = containerHeight * 0.25f

    /** The drag distance in px; 0 while settled. */
    val offset get() = offsetAnim.value

    /**
     * Dismiss progress in [0f, 1f]: the drag distance as a fraction of the
     * commit threshold, raised to a predictive back swipe's progress so the
     * visible morph also responds to that gesture.
     */
    val progress: Float
        get() = maxOf(
            if (threshold > 0f) (offsetAnim.value / threshold).coerceIn(0f, 1f) else 0f,
            backAnim.value,
        )

    /** Content fade-out alpha driven by the close animation. */
    val contentAlpha get() = alphaAnim.value

    /** Backdrop alpha: fades as the viewer morphs away, and collapses to 0 for
     *  close transitions that animate the alpha. */
    val backdropAlpha get() = (1f - progress) * alphaAnim.value

    /** Whether the current drag has crossed the dismiss commit threshold. */
    internal val pastThreshold get() = threshold > 0f && offsetAnim.value > threshold

    fun start() {
        active = true
    }

    /** Follow a drag delta; upward motion clamps at 0 (no rubber-banding). */
    internal suspend fun dragBy(dy: Float) {
        // Example: offset 10 with dy -30 snaps to 0, not -20.
        offsetAnim.snapTo((offsetAnim.value + dy).coerceAtLeast(0f))
    }

    /**
     * Clamped so progress stays within [0f, 1f].
     */
    suspend fun backProgress(progress: Float) {
        backAnim.snapTo(progress.coerceIn(0f, 1f))
    }

    /** Animate back to rest and release the active state. */
    suspend fun settle() {
        // coroutineScope returns only after both animations finish, so active clears only once
        // both values rest at 0.
        coroutineScope {
            launch { offsetAnim.animateTo(0f, tween(300, easing = standardEasing)) }
            launch { backAnim.animateTo(0f, tween(300, easing = standardEasing)) }
        }
        active = false
    }

    /** Snapshot of the interactive progress to seed a close transition with. */
    fun closeFrom(cornerAtThresholdPx: Float) = ViewerCloseFrom(
        offsetY = offset,
        scale = 1f - progress * 0.15f,
        cornerPx = cornerAtThresholdPx * progress,
        backdropAlpha = backdropAlpha,
    )

    /** Mark this viewer as closing externally. */
    fun markClosing() {
        closing = true
        // The viewer stays active, so its progress-driven state remains in effect for the close.
        active = true
    }

    /**
     * Non-threshold close: content AND backdrop fade out. A predictive back
     * committing here leaves backAnim at 1, collapsing the backdrop instantly.
     */
    suspend fun fadeOut() {
        closing = true
        active = true
        // Suspends until alpha reaches 0.
        alphaAnim.animateTo(0f, tween(200, easing = standardEasing))
    }
}
