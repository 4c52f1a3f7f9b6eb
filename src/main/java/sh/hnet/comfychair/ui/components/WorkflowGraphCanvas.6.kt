package sh.hnet.comfychair.ui.components

import android.graphics.Paint
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import sh.hnet.comfychair.workflow.RenderedGroup
import sh.hnet.comfychair.workflow.SubgraphLevels
import sh.hnet.comfychair.workflow.WorkflowEdge
import sh.hnet.comfychair.workflow.WorkflowLayoutEngine
import sh.hnet.comfychair.workflow.WorkflowNode
import sh.hnet.comfychair.workflow.WorkflowNote
import sh.hnet.comfychair.workflow.routing.EdgeRouter

private fun DrawScope.drawSocket(
    center: Offset,
    color: Color,
    connected: Boolean,
    colors: CanvasColors,
    p: GraphPaints,
    alpha: Float,
    scale: Float = 1f,
    dashed: Boolean = false,
) {
    // At scale 1 the dot has radius 10 and the ring is 4 thick, so the halo behind it has radius
    // 14.
    val fill = 10f * scale       // radius of the solid dot
    val ring = 4f * scale        // ring thickness, and the connected halo
    val canvas = colors.canvas.copy(alpha = alpha)
    val haloR = fill + ring
    // The halo is drawn in the canvas color so the socket stands clear of any wire or surface
    // under it. Dark themes get a flat disc, and light themes get the same disc lifted by the
    // shadow paint.
    if (colors.isDark) {
        drawCircle(color = canvas, radius = haloR, center = center)
    } else {
        drawIntoCanvas { c ->
            p.shadow.color = canvas.toArgb()
            p.shadow.setElevationShadow(colors, alpha, scale)
            c.nativeCanvas.drawCircle(center.x, center.y, haloR, p.shadow)
        }
    }
    if (connected) {
        drawCircle(color = color.copy(alpha = alpha), radius = fill, center = center)
    } else {
        // Unconnected: a body-filled dot with a ring in the socket color (dashed when [dashed]).
        drawCircle(color = colors.nodeBody.copy(alpha = alpha), radius = fill, center = center)
        val dash = if (dashed) PathEffect.dashPathEffect(
            floatArrayOf(ring * 2.6f, ring * 1.6f),
        ) else null
        // The stroke is centered on its radius, so the ring spans fill - ring to fill (6 to 10 at
        // scale 1) and does not go past the dot's edge. When dashed, the dashes are 10.4 long with
        // 6.4 gaps at scale 1.
        drawCircle(
            color = color.copy(alpha = alpha),
            radius = fill - ring / 2,
            center = center,
            style = Stroke(width = ring, pathEffect = dash),
        )
    }
}

private val WIRE_PLAIN = WireEmphasis(0f, 4f)
private val WIRE_FOCUSED = WireEmphasis(0f, 6f)
private val WIRE_RECEDED = WireEmphasis(1f, 4f)

/** Pick one wire's weight: plain until something is focused, then strongly differentiated. */
private fun wireEmphasis(edge: WorkflowEdge, focus: Set<String>): WireEmphasis = when {
    focus.isEmpty() -> WIRE_PLAIN
    // A wire recedes only when neither end is focused; touching one focused node is enough to
    // emphasize it.
    edge.sourceNodeId !in focus && edge.targetNodeId !in focus -> WIRE_RECEDED
    else -> WIRE_FOCUSED
}

/** One edge at [alpha], receding toward the outline color by [recede]. A drag
 *  scales both endpoints via [scaleSocketPosition]. [wirePaths] supplies a cached path when it
 *  has one; otherwise the [EdgeRouter] computes the route. */
private fun DrawScope.drawEdge(
    edge: WorkflowEdge,
    nodesById: Map<String, WorkflowNode>,
    colors: CanvasColors,
    router: EdgeRouter,
    alpha: Float = 1f,
    recede: Float = 0f,
    width: Float = 4f,
    draggingNodeId: String? = null,
    dragScale: Float = 1f,
    wirePaths: WirePaths? = null,
) {
    // An edge whose source or target is not in nodesById is skipped without drawing.
    val source = nodesById[edge.sourceNodeId] ?: return
    val target = nodesById[edge.targetNodeId] ?: return
    val from = scaleSocketPosition(
        source, source.x + source.width,
        source.y + WorkflowLayoutEngine.outputSlotY(source, edge.sourceOutputIndex),
        draggingNodeId, dragScale,
    )
    val to = scaleSocketPosition(
        target, target.x, target.y + WorkflowLayoutEngine.inputSlotY(target, edge.targetInputName),
        draggingNodeId, dragScale,
    )
    // Open-end flags: an end on a subgraph's inputs or outputs node is not open.
    val fromOpen = !SubgraphLevels.isInputsNode(source)
    val toOpen = !SubgraphLevels.isOutputsNode(target)
    // The same open-end flags are passed to both the cache and the router, so a cached path
    // matches what the router would compute.
    val path = wirePaths?.get(router, from, to, fromOpen, toOpen)
        ?: router.computeRoute(from, to, fromOpen, toOpen).path
    // recede 0 keeps the slot color and 1 gives the full outline color.
    val tint = lerp(colors.slot(edge.slotType), colors.outlineVariant, recede).copy(alpha = alpha)
    drawPath(
        path,
        tint,
        style = Stroke(width = width, cap = StrokeCap.Round),
    )
    // The end dots have radius equal to the stroke width, which is twice the wire's half-width, so
    // they cap both sockets.
    drawCircle(tint, width, from)
    drawCircle(tint, width, to)
}

/** One group's fill area at [alpha]. */
private fun DrawScope.drawGroupArea(
    group: RenderedGroup,
    colors: CanvasColors,
    p: GraphPaints,
    alpha: Float = 1f,
) {
    // Group fills are drawn at 70% of the requested alpha.
    val tint = colors.groupArea.copy(alpha = 0.7f * alpha)
    if (colors.isDark) {
        drawRoundRect(
            color = tint,
            topLeft = Offset(group.x, group.y),
            size = Size(group.width, group.height),
            cornerRadius = CornerRadius(40f, 40f),
        )
    } else {
        // Lifted surface: no border; the shadow paint draws the fill with its drop shadow.
        p.shadow.color = tint.toArgb()
        p.shadow.setElevationShadow(colors, alpha, elevation = 0.5f)
        drawIntoCanvas { c ->
            c.nativeCanvas.drawRoundRect(
                group.x, group.y, group.x + group.width, group.y + group.height,
                40f, 40f, p.shadow,
            )
        }
    }
}

/** One group's title chip at [alpha] times [chipAlpha]; nothing when [chipAlpha] is not
 *  positive or no part of the title fits. */
private fun DrawScope.drawGroupLabel(
    group: RenderedGroup,
    colors: CanvasColors,
    p: GraphPaints,
    alpha: Float = 1f,
    chipAlpha: Float = 1f,
) {
    if (chipAlpha <= 0f) return
    p.groupLabel.color = colors.onSurface.copy(alpha = alpha * chipAlpha).toArgb()
    val pad = 16f
    val chipH = 40f
    // Room for the chip's outer margin and inner padding on both sides.
    val labelText = ellipsizeEnd(group.title, group.width - 2 * pad - 2 * pad, p.groupLabel)
    // A title with no fitting prefix gets no chip at all.
    if (labelText.isEmpty()) return
    val chipW = p.groupLabel.measureText(labelText) + pad + pad
    val chipLeft = group.x + pad
    val chipTop = group.y + pad
    if (colors.isDark) {
        drawRoundRect(
            color = colors.groupChip.copy(alpha = alpha * chipAlpha),
            topLeft = Offset(chipLeft, chipTop),
            size = Size(chipW, chipH),
            cornerRadius = CornerRadius(chipH / 2, chipH / 2),
        )
    } else {
        // Lifted surface: a soft shadow under the chip, no border.
        p.shadow.color = colors.groupChip.copy(alpha = alpha * chipAlpha).toArgb()
        p.shadow.setElevationShadow(colors, alpha * chipAlpha)
        drawIntoCanvas { c ->
            c.nativeCanvas.drawRoundRect(
                chipLeft, chipTop, chipLeft + chipW, chipTop + chipH, chipH / 2, chipH / 2,
                p.shadow,
            )
        }
    }
    drawIntoCanvas { c ->
        val baseline = p.groupLabel.baselineFor(chipTop + chipH / 2)
        c.nativeCanvas.drawText(labelText, chipLeft + pad, baseline, p.groupLabel)
    }
}

/**
 * The socket at [socketX]/[socketY]; while [node] is the one being dragged, scaled by
 * [dragScale] about the node's center.
 */
private fun scaleSocketPosition(
    node: WorkflowNode,
    socketX: Float,
    socketY: Float,
    draggingNodeId: String?,
    dragScale: Float,
): Offset = if (node.id == draggingNodeId && dragScale != 1f) {
    // For example, a node at x 0 and width 200 has cx 100. Its output socket at 200 with dragScale
    // 1.1 moves to 210.
    val cx = node.x + node.width / 2f
    val cy = node.y + node.height / 2f
    Offset(cx + (socketX - cx) * dragScale, cy + (socketY - cy) * dragScale)
} else {
    Offset(socketX, socketY)
}

private fun withAlpha(color: Color, factor: Float): Color =
    color.copy(alpha = color.alpha * factor)

/** Lay out the note's content (when [measurer], [density] and [layouts] are all given) and pin
 *  the note's height to it, then -- when [drawIt] -- draw the surface, the selection ring, the
 *  title and the content. */
private fun DrawScope.drawNote(
    note: WorkflowNote,
    colors: CanvasColors,
    p: GraphPaints,
    alpha: Float = 1f,
    isSelected: Boolean = false,
    measurer: TextMeasurer? = null,
    density: Density? = null,
    layouts: NoteLayouts? = null,
    drawIt: Boolean = true,
) {
    val surface = withAlpha(colors.note, alpha)
    val body = withAlpha(colors.onNote, alpha)
    var height = note.height
    // Content colors: the text color, plus the note surface blended toward it for regions
    // and for emphasis.
    val noteColors = NoteColors(
        body = colors.onNote,
        region = lerp(colors.note, colors.onNote, 0.12f),
        emphasis = lerp(colors.note, colors.onNote, 0.35f),
    )
    // Geometry first: size the note to its markdown layout from its width and write the
    // measured height onto the note. Runs every pass, independent of [drawIt].
    val layout = if (measurer != null && density != null && layouts != null) {
        val laidOut = layouts.layout(
            text = note.content,
            width = note.width - 32f,
            colors = noteColors,
            bodySp = with(density) { 22f.toSp() },
            bulletGapSp = with(density) { 27f.toSp() },
            measurer = measurer,
            density = density,
        )
        // Height is the 64 header, plus 16 above the content, plus the laid-out content, plus 16
        // below it. The content starts at note.y + 80.
        height = 96f + laidOut.height
        // This mutates the note itself, so later passes and callers see the measured height even
        // when drawIt is false. It writes only on a change.
        if (note.height != height) note.height = height
        laidOut
    } else {
        null
    }
    // When the layout step is skipped, the note keeps its stored height.
    if (!drawIt) return
    val radius = 32f
    if (colors.isDark) {
        drawRoundRect(
            color = surface,
            topLeft = Offset(note.x, note.y),
            size = androidx.compose.ui.geometry.Size(note.width, height),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(radius, radius),
        )
    } else {
        p.shadow.color = surface.toArgb()
        p.shadow.setElevationShadow(colors, alpha)
        drawIntoCanvas { c ->
            c.nativeCanvas.drawRoundRect(
                note.x, note.y, note.x + note.width, note.y + height,
                radius, radius, p.shadow,
            )
        }
    }
    // Selected: a thick ring just outside the frame.
    if (isSelected) {
        drawRoundRect(
            color = withAlpha(colors.primary, alpha),
            topLeft = Offset(note.x - 7f, note.y - 7f),
            size = Size(note.width + 14f, height + 14f),
            cornerRadius = CornerRadius(radius + 7f, radius + 7f),
            style = Stroke(width = 6f),
        )
    }
    // Header: the note's title.
    val bodyArgb = body.toArgb()
    drawIntoCanvas { c ->
        p.noteTitle.color = bodyArgb
        val title = ellipsizeEnd(note.title, note.width - 48f, p.noteTitle)
        c.nativeCanvas.drawText(
            title, note.x + 24f, p.noteTitle.baselineFor(note.y + 32f),
            p.noteTitle,
        )
    }
    // Body: the laid-out content below the header, or plain lines when there is no layout.
    if (layout != null) {
        drawNoteContent(
            layout, note.x + 16f, note.y + 64f + 16f,
            noteColors, alpha,
        )
    } else {
        // Without a layout, content is drawn as plain 20-size lines, 24 apart. The first baseline
        // is at note.y + 92, and each line is end-ellipsized to the content width.
        val paint = Paint().apply {
            color = bodyArgb
            textSize = 20f
            isAntiAlias = true
        }
        drawIntoCanvas { c ->
            var ty = note.y + 64f + 28f
            for (line in note.content.lines()) {
                c.nativeCanvas.drawText(
                    ellipsizeEnd(line, note.width - 32f, paint), note.x + 16f, ty,
                    paint,
                )
                ty += 24f
            }
        }
    }
}

private const val ELLIPSIS = "…"

/** A generous estimate of how many characters fit in [maxWidth] at [paint]'s text size,
 *  at least 1. */
private fun fittingChars(maxWidth: Float, paint: Paint): Int =
    (maxWidth / (paint.textSize * 0.2f)).toInt().coerceAtLeast(1)

/** Truncate [text] to [maxWidth] ending in "…", or "" when nothing fits. */
private fun ellipsizeEnd(text: String, maxWidth: Float, paint: Paint): String {
    val guess = fittingChars(maxWidth, paint)
    // Text returns unchanged only when it is within the estimate and it also measures within
    // maxWidth.
    if (text.length <= guess && paint.measureText(text) <= maxWidth) return text
    // Binary-search the longest prefix that fits beside the ellipsis.
    val budget = maxWidth - paint.measureText(ELLIPSIS)
    var lo = 0
    var hi = minOf(text.length, guess)
    while (lo < hi) {
        // Rounding mid up guarantees progress when lo + 1 == hi, because lo = mid then moves lo.
        // Without it the loop would stall.
        val mid = (lo + hi + 1) / 2
        if (paint.measureText(text, 0, mid) <= budget) lo = mid else hi = mid - 1
    }
    // An empty result, not a bare ellipsis, means that nothing fits.
    if (lo == 0) return ""
    return text.substring(0, lo).trimEnd() + ELLIPSIS
}

/** Truncate the middle with "…", keeping both ends. Starts from the [fittingChars]
 *  estimate and verifies against the real measurement. */
private fun ellipsizeMiddle(text: String, maxWidth: Float, paint: Paint): String {
    val guess = fittingChars(maxWidth, paint)
    if (text.length <= guess && paint.measureText(text) <= maxWidth) return text
    // Grow the kept piece (left + right halves, the left one larger when odd) while it fits.
    fun piece(keep: Int) = text.substring(0, (keep + 1) / 2).trimEnd() +
        ELLIPSIS + text.substring(text.length - keep / 2).trimStart()
    var lo = 0
    // The search caps at length - 1, so a piece never keeps the whole text plus an ellipsis.
    var hi = minOf(text.length - 1, guess)
    while (lo < hi) {
        val mid = (lo + hi + 1) / 2
        if (paint.measureText(piece(mid)) <= maxWidth) lo = mid else hi = mid - 1
    }
    return if (lo <= 1) ELLIPSIS else piece(lo) // bare "…" when no longer piece fits
}
