package sh.hnet.comfychair.ui.components

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import sh.hnet.comfychair.viewmodel.MaskPathData

/**
 * Preview component for displaying mask overlay on image
 * Shows the base image with mask paths rendered in red overlay
 */
@Composable
fun MaskPreview(
    bitmap: Bitmap?,
    maskPaths: List<MaskPathData>,
    modifier: Modifier = Modifier
) {
    // Track canvas size
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }

    Canvas(
        modifier = modifier
            .clipToBounds()
            .onSizeChanged { canvasSize = it }
    ) {
        // Calculate display rect for the bitmap
        val displayRect = bitmap?.let { bmp ->
            calculateImageRect(
                size.width.toInt(),
                size.height.toInt(),
                bmp.width,
                bmp.height
            )
        } ?: Rect.Zero

        // Draw the base image
        bitmap?.let { bmp ->
            drawImage(
                image = bmp.asImageBitmap(),
                dstOffset = IntOffset(displayRect.left.toInt(), displayRect.top.toInt()),
                dstSize = IntSize(
                    (displayRect.right - displayRect.left).toInt(),
                    (displayRect.bottom - displayRect.top).toInt()
                )
            )
        }

        // Draw mask overlay on top (skip when the image rect is empty)
        if (displayRect.width > 0f && displayRect.height > 0f) {
            val redPaint = Paint().apply {
                // Strokes are opaque inside the layer. The translucency comes only from
                // opacityPaint when the layer is restored.
                color = Color.argb(255, 255, 0, 0)  // Full red, no opacity
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }

            // Eraser paint - clears the alpha channel
            val eraserPaint = Paint().apply {
                color = Color.TRANSPARENT
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
                // CLEAR removes only pixels already in the layer, so an eraser path undoes only
                // strokes earlier in maskPaths. Reordering the list changes the result.
                xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }

            val canvasRect = RectF(0f, 0f, size.width, size.height)

            // Use saveLayer to create isolated compositing layer
            // This ensures eraser PorterDuff.CLEAR only affects mask paths
            val opacityPaint = Paint().apply {
                alpha = 180
            }
            // Everything up to restore() draws into an offscreen layer. On restore, the layer is
            // blended over the image at alpha 180/255 (about 70%), so overlapping strokes never
            // stack darker. CLEAR erases only within this layer and leaves the base image
            // untouched.
            drawContext.canvas.nativeCanvas.saveLayer(canvasRect, opacityPaint)

            // Clip to the canvas bounds
            drawContext.canvas.nativeCanvas.clipRect(0f, 0f, size.width, size.height)

            drawContext.canvas.nativeCanvas.apply {
                translate(displayRect.left, displayRect.top)

                // Scale factor from original image to display
                val scaleX = (displayRect.right - displayRect.left) / bitmap!!.width
                val scaleY = (displayRect.bottom - displayRect.top) / bitmap.height

                // Paths are in image pixel coordinates, and stroke widths scale too, so brushSize
                // is in image pixels. For example, a 1000 px wide image shown 500 px wide gives a
                // scale of 0.5, and a brushSize of 20 draws 10 px wide.
                scale(scaleX, scaleY)

                // Draw all mask paths
                maskPaths.forEach { pathData ->
                    if (pathData.isEraser) {
                        // One Paint is shared by all paths, so its width is set again before each
                        // draw.
                        eraserPaint.strokeWidth = pathData.brushSize
                        drawPath(pathData.path, eraserPaint)
                    } else {
                        redPaint.strokeWidth = pathData.brushSize
                        drawPath(pathData.path, redPaint)
                    }
                }
            }

            // Restore to apply the mask layer to the image
            drawContext.canvas.nativeCanvas.restore()
        }
    }
}

/**
 * Helper function to calculate the rect where an image should be drawn
 * to fill the canvas while maintaining aspect ratio (overflow is cropped)
 */
private fun calculateImageRect(
    canvasWidth: Int,
    canvasHeight: Int,
    imageWidth: Int,
    imageHeight: Int
): Rect {
    // With a zero-sized canvas this rect is empty, which makes the caller skip the overlay.
    if (imageWidth <= 0 || imageHeight <= 0 || canvasWidth <= 0 || canvasHeight <= 0) {
        return Rect(0f, 0f, canvasWidth.toFloat(), canvasHeight.toFloat())
    }

    val canvasAspect = canvasWidth.toFloat() / canvasHeight
    val imageAspect = imageWidth.toFloat() / imageHeight

    // This is cover fitting. For a 400x400 canvas and an 800x400 image, the aspect is 2 > 1, so
    // scaledWidth is 800, x is -200, and the rect is (-200, 0, 600, 400). clipToBounds crops the
    // overflow.
    return if (imageAspect > canvasAspect) {
        // Image is wider - fit to height
        val scaledWidth = canvasHeight * imageAspect
        val x = (canvasWidth - scaledWidth) / 2
        Rect(x, 0f, x + scaledWidth, canvasHeight.toFloat())
    } else {
        // Image is taller - fit to width
        val scaledHeight = canvasWidth / imageAspect
        val y = (canvasHeight - scaledHeight) / 2
        Rect(0f, y, canvasWidth.toFloat(), y + scaledHeight)
    }
}
