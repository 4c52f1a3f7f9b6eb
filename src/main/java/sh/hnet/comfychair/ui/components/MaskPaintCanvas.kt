package sh.hnet.comfychair.ui.components

import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import sh.hnet.comfychair.viewmodel.MaskPathData

/** Canvas composable for painting masks on images */
@Composable
fun MaskPaintCanvas(
    sourceImage: Bitmap?,
    maskPaths: List<MaskPathData>,
    brushSize: Float,
    isEraserMode: Boolean,
    onPathAdded: (Path, Boolean, Float) -> Unit,
    onLongPress: (() -> Unit)? = null,
    scaleMode: ImageScaleMode = ImageScaleMode.CENTER_CROP,
    modifier: Modifier = Modifier
) {
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    var currentPath by remember { mutableStateOf<Path?>(null) }
    var imageRect by remember { mutableStateOf<Rect>(Rect.Zero) }
    var lastTouchPoint by remember { mutableStateOf(Offset.Zero) }
    // Paths are mutated in place, so their state never changes identity; bumping this counter and
    // reading it in the draw block is what makes each drag step redraw.
    var recompositionTrigger by remember { mutableStateOf(0L) }

    Canvas(
        modifier = modifier
            .onSizeChanged { size ->
                canvasSize = size
                if (sourceImage != null) {
                    imageRect = calculateImageRect(
                        scaleMode,
                        size.width,
                        size.height,
                        sourceImage.width,
                        sourceImage.height
                    )
                }
            }
            // Long press detection
            .pointerInput(onLongPress) {
                // With no handler, no long-press tracking runs; the key restarts this block when
                // the handler changes.
                if (onLongPress == null) return@pointerInput

                awaitEachGesture {
                    // requireUnconsumed = false so a down already consumed elsewhere still starts
                    // long-press tracking.
                    val firstDown = awaitFirstDown(requireUnconsumed = false)
                    val downTime = System.currentTimeMillis()
                    val downPosition = firstDown.position

                    // Wait to see if this is a long press or a drag
                    var lastEvent = firstDown

                    while (true) {
                        // Initial pass without consuming, so the drag detector still receives the
                        // same events. The wait ends just past the threshold, so a finger held
                        // still, which sends no events, is still timed.
                        val event = withTimeoutOrNull(maxOf(1L, 501L - (System.currentTimeMillis() - downTime))) {
                            awaitPointerEvent(pass = PointerEventPass.Initial)
                        }
                        // With no event the pointer is still down where it last was. Stop tracking if
                        // the original pointer no longer appears in the event.
                        val change = if (event == null) lastEvent
                            else event.changes.find { it.id == lastEvent.id } ?: break

                        if (!change.pressed) {
                            // Released before long press threshold - not a long press
                            break
                        }

                        // Distance in canvas pixels from the first down, not from the previous
                        // event.
                        val movement = (change.position - downPosition).getDistance()

                        // If moved more than a small threshold, it's a drag not a long press
                        if (movement > 20f) {
                            break
                        }

                        val elapsed = System.currentTimeMillis() - downTime

                        // If held for 500ms without significant movement, it's a long press
                        if (elapsed > 500) {
                            // After firing, wait for the release so one hold triggers only once.
                            onLongPress()
                            // Wait for release to consume the rest of the gesture
                            waitForUpOrCancellation()
                            break
                        }

                        lastEvent = change
                    }
                }
            }
            // Drag gesture for painting
            .pointerInput(brushSize, isEraserMode, sourceImage, scaleMode) {
                if (sourceImage == null) return@pointerInput
                detectDragGestures(
                    onDragStart = { startOffset ->
                        val rect = calculateImageRect(
                            scaleMode,
                            canvasSize.width,
                            canvasSize.height,
                            sourceImage.width,
                            sourceImage.height
                        )
                        val imageCoords = canvasToImageCoords(
                            startOffset.x,
                            startOffset.y,
                            rect,
                            sourceImage
                        )
                        currentPath = Path().apply {
                            // Paths are stored in bitmap pixel coordinates, independent of the
                            // canvas size and scale mode.
                            moveTo(imageCoords.x, imageCoords.y)
                        }
                        lastTouchPoint = imageCoords
                    },
                    onDragEnd = {
                        currentPath?.let { path ->
                            val rect = calculateImageRect(
                                scaleMode,
                                canvasSize.width,
                                canvasSize.height,
                                sourceImage.width,
                                sourceImage.height
                            )
                            // quadTo only reaches the midpoint of the last two points, so this
                            // line finishes the stroke at the final touch point.
                            path.lineTo(lastTouchPoint.x, lastTouchPoint.y)
                            // Scale brush size to match the image coordinate space
                            val imageBrushSize = scaleBrushSizeToImage(brushSize, rect, sourceImage)
                            // The brush width is converted with the rect at drag end, so the
                            // stored width is in image pixels like the path.
                            onPathAdded(path, isEraserMode, imageBrushSize)
                        }
                        currentPath = null
                    },
                    onDragCancel = {
                        currentPath = null
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        val rect = calculateImageRect(
                            scaleMode,
                            canvasSize.width,
                            canvasSize.height,
                            sourceImage.width,
                            sourceImage.height
                        )
                        val imageCoords = canvasToImageCoords(
                            change.position.x,
                            change.position.y,
                            rect,
                            sourceImage
                        )
                        // Use quadTo for smooth curve through points
                        currentPath?.quadTo(
                            lastTouchPoint.x,
                            lastTouchPoint.y,
                            (imageCoords.x + lastTouchPoint.x) / 2,
                            (imageCoords.y + lastTouchPoint.y) / 2
                        )
                        lastTouchPoint = imageCoords
                        recompositionTrigger++
                    }
                )
            }
    ) {
        // Read recomposition trigger to force redraw during drag
        val trigger = recompositionTrigger

        // Recomputed from the current draw size on every draw, so the overlay always matches the
        // drawn image.
        val currentImageRect = if (sourceImage != null) {
            calculateImageRect(
                scaleMode,
                size.width.toInt(),
                size.height.toInt(),
                sourceImage.width,
                sourceImage.height
            )
        } else {
            Rect.Zero
        }

        // Draw the source image
        if (sourceImage != null) {
            // Offsets and sizes are truncated to Int; with CENTER_CROP the left or top can be
            // negative and the image extends past the canvas.
            drawImage(
                image = sourceImage.asImageBitmap(),
                dstOffset = IntOffset(
                    currentImageRect.left.toInt(),
                    currentImageRect.top.toInt()
                ),
                dstSize = IntSize(
                    (currentImageRect.right - currentImageRect.left).toInt(),
                    (currentImageRect.bottom - currentImageRect.top).toInt()
                )
            )
        }

        // Draw mask paths
        val maskPaint = android.graphics.Paint().apply {
            // Opaque here; the translucency comes from the layer alpha.
            color = android.graphics.Color.argb(255, 255, 0, 0) // Full opacity red
            style = android.graphics.Paint.Style.STROKE
            strokeJoin = android.graphics.Paint.Join.ROUND
            strokeCap = android.graphics.Paint.Cap.ROUND
            isAntiAlias = true
        }

        val eraserPaint = android.graphics.Paint().apply {
            color = android.graphics.Color.argb(100, 128, 128, 128)
            style = android.graphics.Paint.Style.STROKE
            strokeJoin = android.graphics.Paint.Join.ROUND
            strokeCap = android.graphics.Paint.Cap.ROUND
            isAntiAlias = true
        }

        // Skips the overlay when there is no image or the rect is empty, such as before the first
        // layout.
        if (sourceImage != null && currentImageRect.width > 0 && currentImageRect.height > 0) {
            // Use saveLayer to create a separate compositing layer
            // This allows PorterDuff.Mode.CLEAR to properly erase within this layer
            val layerRect = RectF(
                currentImageRect.left,
                currentImageRect.top,
                currentImageRect.right,
                currentImageRect.bottom
            )
            // The whole layer is composited at alpha 180/255 (about 70%), so overlapping strokes
            // stay one even tint. CLEAR strokes only punch holes in this layer, never in the image
            // drawn beneath it.
            drawContext.canvas.nativeCanvas.saveLayer(layerRect, android.graphics.Paint().apply {
                alpha = 180 // Apply transparency to entire layer (0-255)
            })

            // Clip to image bounds
            drawContext.canvas.nativeCanvas.clipRect(
                currentImageRect.left,
                currentImageRect.top,
                currentImageRect.right,
                currentImageRect.bottom
            )

            // Translate and scale to image coordinate space
            drawContext.canvas.nativeCanvas.translate(currentImageRect.left, currentImageRect.top)
            // From here on, path coordinates and stroke widths are in bitmap pixels; this maps
            // them onto the displayed rect.
            drawContext.canvas.nativeCanvas.scale(
                currentImageRect.width / sourceImage.width,
                currentImageRect.height / sourceImage.height
            )

            // Create eraser paint with CLEAR mode
            val clearPaint = android.graphics.Paint().apply {
                color = android.graphics.Color.TRANSPARENT
                style = android.graphics.Paint.Style.STROKE
                strokeJoin = android.graphics.Paint.Join.ROUND
                strokeCap = android.graphics.Paint.Cap.ROUND
                isAntiAlias = true
                xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }

            // Draw all paths sequentially in order
            for (pathData in maskPaths) {
                if (pathData.isEraser) {
                    clearPaint.strokeWidth = pathData.brushSize
                    drawContext.canvas.nativeCanvas.drawPath(pathData.path, clearPaint)
                } else {
                    // This overwrites the shared maskPaint width, so the in-progress stroke below
                    // must set its own width again.
                    maskPaint.strokeWidth = pathData.brushSize
                    drawContext.canvas.nativeCanvas.drawPath(pathData.path, maskPaint)
                }
            }

            // Draw current path in progress
            currentPath?.let { path ->
                val paint = if (isEraserMode) eraserPaint else maskPaint
                // The in-progress eraser is shown as a translucent grey stroke rather than CLEAR;
                // the actual clearing happens only once the path is committed and redrawn from
                // maskPaths.
                if (isEraserMode) {
                    eraserPaint.strokeWidth = scaleBrushSizeToImage(brushSize, currentImageRect, sourceImage)
                } else {
                    maskPaint.strokeWidth = scaleBrushSizeToImage(brushSize, currentImageRect, sourceImage)
                }
                drawContext.canvas.nativeCanvas.drawPath(path, paint)
            }

            // Restore canvas (applies the layer transparency)
            drawContext.canvas.nativeCanvas.restore()
        }
    }
}

/** Calculate the image rect based on scale mode */
private fun calculateImageRect(
    scaleMode: ImageScaleMode,
    viewWidth: Int,
    viewHeight: Int,
    imageWidth: Int,
    imageHeight: Int
): Rect {
    // For degenerate sizes, fall back to the whole view; a zero view gives an empty rect that the
    // draw code skips.
    if (imageWidth <= 0 || imageHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
        return Rect(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
    }

    // Example: view 1080x1920 (0.5625), image 1024x1024 (1.0). CENTER_CROP gives (-420, 0, 1500,
    // 1920); FIT_CENTER gives (0, 420, 1080, 1500).
    val viewAspect = viewWidth.toFloat() / viewHeight.toFloat()
    val imageAspect = imageWidth.toFloat() / imageHeight.toFloat()

    return when (scaleMode) {
        ImageScaleMode.CENTER_CROP -> {
            // Fill the view, cropping excess
            if (imageAspect > viewAspect) {
                // Image is wider - fit to height
                val scaledWidth = viewHeight * imageAspect
                val left = (viewWidth - scaledWidth) / 2
                Rect(left, 0f, left + scaledWidth, viewHeight.toFloat())
            } else {
                // Image is taller - fit to width
                val scaledHeight = viewWidth / imageAspect
                val top = (viewHeight - scaledHeight) / 2
                Rect(0f, top, viewWidth.toFloat(), top + scaledHeight)
            }
        }
        ImageScaleMode.FIT_CENTER -> {
            // Fit inside the view, showing entire image
            if (imageAspect > viewAspect) {
                // Image is wider - fit to width
                val scaledHeight = viewWidth / imageAspect
                val top = (viewHeight - scaledHeight) / 2
                Rect(0f, top, viewWidth.toFloat(), top + scaledHeight)
            } else {
                // Image is taller - fit to height
                val scaledWidth = viewHeight * imageAspect
                val left = (viewWidth - scaledWidth) / 2
                Rect(left, 0f, left + scaledWidth, viewHeight.toFloat())
            }
        }
    }
}

/** Convert screen coordinates to image coordinates */
private fun canvasToImageCoords(
    canvasX: Float,
    canvasY: Float,
    imageRect: Rect,
    sourceImage: Bitmap?
): Offset {
    // Without a usable rect, canvas coordinates are returned unchanged.
    if (sourceImage == null || imageRect.width <= 0 || imageRect.height <= 0) {
        return Offset(canvasX, canvasY)
    }

    // Inverse of the displayed rect. With the FIT_CENTER example rect, touch (540, 960) maps to
    // (512, 512). Points outside the rect are not clamped and land outside the bitmap.
    val imageX = (canvasX - imageRect.left) / imageRect.width * sourceImage.width
    val imageY = (canvasY - imageRect.top) / imageRect.height * sourceImage.height
    return Offset(imageX, imageY)
}

/** Scale brush size from screen pixels to image pixels */
private fun scaleBrushSizeToImage(
    screenBrushSize: Float,
    imageRect: Rect,
    sourceImage: Bitmap?
): Float {
    if (sourceImage == null || imageRect.width <= 0) {
        return screenBrushSize
    }
    // The brush size in screen pixels needs to be scaled to image pixels
    return screenBrushSize * sourceImage.width / imageRect.width
}
