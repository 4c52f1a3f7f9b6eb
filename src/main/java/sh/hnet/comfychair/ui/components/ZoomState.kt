package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import kotlin.math.max

/**
 * Holds the pan/zoom state for a zoomable image and owns the constrained
 * math (clamping the visible content inside its viewport) plus the animated
 * toggle behind double-tap.
 *
 * Coordinate model: [offset] is the current translation of the *scaled*
 * content, expressed in container-local pixels from the container's centre.
 */
@Stable
class ZoomState {

    var scale by mutableFloatStateOf(MIN_SCALE)
        private set
    var offset: Offset by mutableStateOf(Offset.Zero)
        private set

    internal var containerSize: IntSize = IntSize.Zero
    internal var contentSize: IntSize = IntSize.Zero
    internal var onSingleTap: () -> Unit = {}

    /** Centre of the container in container-local pixels. */
    private val center: Offset
        get() = Offset(containerSize.width / 2f, containerSize.height / 2f)

    /** The on-screen size of the content at scale 1, fitted inside the container. */
    private fun fittedSize(): Size {
        // Zero sizes mean layout or the image size isn't known yet; returning zero here avoids
        // dividing by zero below.
        if (containerSize.width == 0 || containerSize.height == 0) return Size.Zero
        if (contentSize.width == 0 || contentSize.height == 0) return Size.Zero
        val base = minOf(
            containerSize.width / contentSize.width.toFloat(),
            containerSize.height / contentSize.height.toFloat(),
        )
        return Size(contentSize.width * base, contentSize.height * base)
    }

    /** Scale factor at which the content exactly fills the viewport. */
    private fun cropScale(): Float {
        // E.g. content 1000x500 in a 400x400 container fits as 400x200, so the crop scale is
        // max(1, 2) = 2.
        val fitted = fittedSize()
        if (fitted == Size.Zero) return MIN_SCALE
        return max(
            containerSize.width / fitted.width,
            containerSize.height / fitted.height,
        )
    }

    /** Returns to the unzoomed state. */
    fun reset() {
        scale = MIN_SCALE
        offset = Offset.Zero
    }

    /**
     * Clamps [newOffset] so the content at [atScale] never leaves a gap at
     * the viewport edges. Axes where the content doesn't exceed the viewport
     * are pinned to 0.
     */
    private fun constrain(newOffset: Offset, atScale: Float): Offset {
        val fitted = fittedSize()
        if (fitted == Size.Zero) return Offset.Zero
        // Allowed travel is half the overflow on each side. E.g. fitted width 400 at scale 2 in a
        // 400px container gives ±200; at scale 1 it gives 0.
        val maxX = ((fitted.width * atScale - containerSize.width) / 2f).coerceAtLeast(0f)
        val maxY = ((fitted.height * atScale - containerSize.height) / 2f).coerceAtLeast(0f)
        return Offset(
            newOffset.x.coerceIn(-maxX, maxX),
            newOffset.y.coerceIn(-maxY, maxY),
        )
    }

    /**
     * Offset that keeps the content point currently under [focus] (a pointer
     * position, same coordinate space as [containerSize]) anchored under it
     * after the scale changes from [scale] to [newScale].
     */
    private fun offsetFor(newScale: Float, focus: Offset): Offset {
        // Divides by the current scale, so this must run before scale is updated. E.g. scale 1 to
        // 2, offset 0, focus 100px right of centre: new x = 0*2 + 100*(1-2) = -100, keeping that
        // point under the pointer.
        val factor = newScale / scale
        return offset * factor + (focus - center) * (1f - factor)
    }

    /**
     * Applies a pinch/pan gesture step. [centroid] is the gesture centroid
     * in the same coordinate space as [containerSize].
     */
    internal fun transformBy(zoom: Float, pan: Offset, centroid: Offset) {
        val newScale = (scale * zoom).coerceIn(MIN_SCALE, MAX_SCALE)
        // Offset is derived from the old scale, so scale is assigned only afterwards.
        offset = constrain(offsetFor(newScale, centroid) + pan, newScale)
        scale = newScale
    }

    /** Applies a one-finger pan, clamped to the current scale. */
    internal fun panBy(pan: Offset) {
        offset = constrain(offset + pan, scale)
    }

    /**
     * Animated double-tap: when zoomed out, zooms toward [tap] until the
     * content fills the viewport (see [cropScale]); when already zoomed,
     * resets to scale 1.
     */
    internal suspend fun toggleZoom(tap: Offset) {
        // The 0.05 margin treats a scale left just above 1 as unzoomed, so the tap zooms in rather
        // than resetting.
        val targetScale = if (scale > MIN_SCALE + 0.05f) {
            MIN_SCALE
        } else {
            // Zoom just enough for the content to fill the viewport.
            cropScale().coerceIn(MIN_SCALE, MAX_SCALE)
        }
        // Also covers cropScale() returning 1, when the content already fills the viewport or
        // sizes are unknown; the toggle then just recentres.
        val targetOffset = if (targetScale <= MIN_SCALE) {
            Offset.Zero
        } else {
            constrain(offsetFor(targetScale, tap), targetScale)
        }
        // Captured first because the animation block overwrites scale and offset on every frame,
        // interpolating both linearly from these values.
        val startScale = scale
        val startOffset = offset
        animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = tween(ANIMATION_MS),
        ) { fraction, _ ->
            scale = startScale + (targetScale - startScale) * fraction
            offset = startOffset + (targetOffset - startOffset) * fraction
        }
    }

    private companion object {
        const val MIN_SCALE = 1f
        const val MAX_SCALE = 5f
        const val ANIMATION_MS = 250
    }
}
