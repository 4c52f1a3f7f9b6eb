package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Drives one float from [from] to [to]. The image is held as an [ImageBitmap]
 * sampled up front.
 */
internal class MediaFlight(
        val image: ImageBitmap,
        val from: Rect,
        val to: Rect,
        val fromCornerPx: Float,
        val toCornerPx: Float,
        val fromBackdrop: Float,
        val toBackdrop: Float
) {
    /**
     * Progress runs from 0 to 1 and starts at 0.
     */
    val progress = Animatable(0f)

    suspend fun run() {
        // Suspends until the 350 ms tween ends. If the caller's coroutine is cancelled, it throws
        // instead.
        progress.animateTo(1f, tween(durationMillis = 350, easing = standardEasing))
    }
}
