package sh.hnet.comfychair.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import sh.hnet.comfychair.workflow.InputValue
import sh.hnet.comfychair.workflow.NodeTypeDefinition
import sh.hnet.comfychair.workflow.Subgraphs
import sh.hnet.comfychair.workflow.WorkflowLayoutEngine
import sh.hnet.comfychair.workflow.WorkflowNode
import sh.hnet.comfychair.workflow.getEffectiveDefault

// Node
private fun DrawScope.drawNode(
    node: WorkflowNode,
    colors: CanvasColors,
    paints: GraphPaints,
    icons: GraphIcons,
    alpha: Float,
    highlightState: NodeHighlightState,
    isMissing: Boolean,
    nodeEdits: Map<String, Any?>,
    nodeDefinition: NodeTypeDefinition?,
    editableInputNames: Set<String>,
    displayNameResolver: (String) -> String,
    inputWireColors: Map<String, Color>,
    mappedFields: Map<Pair<String, String>, String>,
    showChangedDot: Boolean,
    instance: InstanceText?,
    shownInputs: Set<String>,
    off: Float,
    bypassedLabel: String?
) {
    val left = node.x
    val top = node.y
    val right = node.x + node.width
    val bottom = node.y + node.height

    // Header tint, title colour and the optional trailing state icon.
    val (paletteTint, strokeColor, fadeIcon) = when {
        // Instance state wins over isMissing, so an instance node never shows the missing icon or
        // error colours.
        instance != null -> when {
            node.isMuted -> Triple(colors.instanceFrame, colors.onInstanceFrame, icons.muted)
            node.isBypassed -> Triple(colors.instanceFrame, colors.onInstanceFrame, null)
            else -> Triple(colors.instanceFrame, colors.onInstanceFrame, null)
        }
        isMissing -> Triple(colors.errorContainer, colors.onErrorContainer, icons.missing)
        node.isMuted -> Triple(colors.neutralTint, colors.onSurface, icons.muted)
        node.isBypassed -> Triple(colors.neutralTint, colors.onSurface, null)
        else -> Triple(colors.palette.titleTintOf(node) ?: colors.neutralTint, colors.onSurface, null)
    }
    val accent = if (instance != null) {
        colors.onInstanceFrame
    } else if (isMissing) {
        colors.onErrorContainer
    } else {
        colors.onSurfaceVariant
    }

    if (instance != null) {
        // An instance node is a frame around an inset body.
        if (colors.isDark) {
            drawRoundRect(
                color = faded(colors.instanceFrame, alpha),
                topLeft = Offset(left, top),
                size = Size(node.width, node.height),
                cornerRadius = CornerRadius(28f)
            )
        } else {
            // Light scheme: the frame is drawn with the elevation shadow.
            paints.shadow.color = faded(colors.instanceFrame, alpha).toArgb()
            // The shared shadow paint's colour is reset on every call before the shadow is
            // applied.
            paints.shadow.setElevationShadow(colors, alpha)
            drawContext.canvas.nativeCanvas.drawRoundRect(
                left, top, right, bottom, 28f, 28f, paints.shadow
            )
        }
        // Inset body: 8px on the sides and bottom, leaving a 64px frame-coloured header. For
        // example, a 300x200 node gets a body at (8, 64) of size 284x128.
        drawRoundRect(
            color = faded(colors.nodeBody, alpha),
            topLeft = Offset(left + 8f, top + 64f),
            size = Size(node.width - 16f, node.height - 64f - 8f),
            cornerRadius = CornerRadius(20f)
        )
    } else {
        if (colors.isDark) {
            drawRoundRect(
                color = faded(colors.nodeBody, alpha),
                topLeft = Offset(left, top),
                size = Size(node.width, node.height),
                cornerRadius = CornerRadius(32f)
            )
        } else {
            // Light scheme: the body is drawn with the elevation shadow.
            paints.shadow.color = faded(colors.nodeBody, alpha).toArgb()
            paints.shadow.setElevationShadow(colors, alpha)
            drawContext.canvas.nativeCanvas.drawRoundRect(
                left, top, right, bottom, 32f, 32f, paints.shadow
            )
        }
        // Header bar in the title tint, top corners rounded, flat bottom edge.
        val header = Path().apply {
            addRoundRect(
                RoundRect(
                    left, top, right, top + 64f,
                    topLeftCornerRadius = CornerRadius(32f), topRightCornerRadius = CornerRadius(32f),
                    bottomRightCornerRadius = CornerRadius.Zero, bottomLeftCornerRadius = CornerRadius.Zero
                )
            )
        }
        drawPath(header, faded(paletteTint, alpha))
    }

    val headerCenter = top + 32f
    // Reserves the 32px glyph drawn at +24, so the title starts at +68.
    val leftInset = if (instance != null) 44f else 0f

    if (instance != null) {
        // The instance's leading subgraph glyph.
        val gx = left + 24f
        val gy = headerCenter - 16f
        translate(gx, gy) {
            with(icons.subgraph) { draw(Size(32f, 32f), alpha, ColorFilter.tint(strokeColor)) }
        }
    }

    // Room kept after the title for the changed marker dot.
    val dotInset = if (showChangedDot) 24f else 0f

    // Bypassed-state label badge at the header's right.
    val badgePaint = paints.badge
    badgePaint.color = faded(colors.onSurfaceVariant, alpha).toArgb()
    val bypassBadgeW = bypassedLabel?.let {
        // Badge width is label width plus 52 (12 padding, 32 icon, 8 gap) plus 18 right padding.
        // For example, a 60px label gives a 130px badge.
        badgePaint.measureText(it) + 52f + 18f
    }
    // The right-hand header zone holds the 40px state icon and/or the badge with a 12px gap.
    val bypassZone = (if (fadeIcon != null) 40f else 0f) +
        (if (bypassBadgeW != null) bypassBadgeW + 12f else 0f)

    val titlePaint = paints.title
    titlePaint.color = faded(offText(strokeColor, off, colors), alpha).toArgb()
    // Width left for the title: 24px padding on each side, minus the glyph, dot and right-hand
    // zone. For example, width 300 on an instance with the dot and nothing trailing gives 300 - 48
    // - 44 - 24 = 184.
    val titleMax = node.width - 48f - leftInset - dotInset - bypassZone
    val shownTitle = ellipsizeEnd(node.title, titleMax, titlePaint)
    val native = drawContext.canvas.nativeCanvas
    val titleStartX = left + 24f + leftInset
    native.drawText(
        shownTitle,
        titleStartX,
        titlePaint.baselineFor(headerCenter),
        titlePaint
    )
    if (showChangedDot) {
        // The dot sits 12px after the measured title, with its centre one radius further on.
        drawCircle(
            color = faded(offMark(colors.primary, off, colors), alpha),
            radius = 6f,
            center = Offset(
                titleStartX + titlePaint.measureText(shownTitle) + 12f + 6f,
                headerCenter
            )
        )
    }

    // Trailing state icon (muted / missing) at the header's right.
    if (fadeIcon != null) {
        // The 28px icon's right edge sits 24px in from the node edge.
        val ix = right - 24f - 28f
        val iy = headerCenter - 14f
        translate(ix, iy) {
            with(fadeIcon) { draw(Size(28f, 28f), alpha, ColorFilter.tint(accent)) }
        }
    }
    if (bypassedLabel != null && bypassBadgeW != null) {
        val badgeLeft = right - 24f - bypassBadgeW
        drawRoundRect(
            color = faded(colors.nodeBody, alpha),
            topLeft = Offset(badgeLeft, headerCenter - 22f),
            size = Size(bypassBadgeW, 44f),
            cornerRadius = CornerRadius(22f)
        )
        // The bypassed symbol, drawn as a vector icon.
        val bx = badgeLeft + 12f
        val by = headerCenter - 16f
        translate(bx, by) {
            with(icons.bypassed) { draw(Size(32f, 32f), alpha, ColorFilter.tint(colors.onSurfaceVariant)) }
        }
        native.drawText(
            bypassedLabel,
            bx + 32f + 8f,
            badgePaint.baselineFor(headerCenter),
            badgePaint
        )
    }

    // Input rows: linked inputs show only their label; literal inputs show a label
    // plus a right-aligned value pill.
    val leftEdge = left + 20f
    val rightEdge = right - 20f
    // Input row positions come from the layout engine by entry index, so iteration order decides
    // row order.
    node.inputs.entries.forEachIndexed { index, (inputName, inputValue) ->
        val rowCenter = top + WorkflowLayoutEngine.rowCenterY(index)
        val editableInput = inputName in editableInputNames
        val labelPaint = if (editableInput) paints.labelStrong else paints.label

        if (inputValue !is InputValue.Literal) {
            // Label tinted by the slot type or the incoming wire; editable inputs use primary.
            var wireColor = if (inputValue is InputValue.UnconnectedSlot) colors.slot(inputValue.slotType) else inputWireColors[inputName] ?: colors.onSurfaceVariant
            if (editableInput) {
                wireColor = colors.primary
            }
            labelPaint.color = faded(offText(wireColor, off, colors), alpha).toArgb()
            val shownLabel = instance?.labels?.get(inputName) ?: Subgraphs.displayName(inputName)
            // A linked label is capped at half the node width, less 20px.
            native.drawText(ellipsizeEnd(shownLabel, node.width / 2f - 20f, labelPaint), leftEdge, labelPaint.baselineFor(rowCenter), labelPaint)
        } else {
            val inputDef = nodeDefinition?.inputs?.firstOrNull { it.name == inputName }
            // An empty-string literal is a cleared field and falls back to the definition's default.
            val serialized = inputValue.value?.takeIf { it != "" }
            // Resolved stays null when the literal is empty or null and no definition is known;
            // without an edit, no pill is drawn.
            val resolved = if (serialized == null && inputDef != null) inputDef.getEffectiveDefault() else serialized
            val edit = nodeEdits[inputName]
            // A null entry in nodeEdits means no edit, so the resolved value is shown.
            val edited = edit ?: resolved
            // An edit counts as a change only when it differs from the resolved value under the
            // input's type, so an edit equal to the default gets no strong pill.
            val fieldEdited = edit != null && !valuesEqual(edit, resolved, inputDef?.type)
            // A mapped field shows its linked name instead of the value.
            val mappedField = linkedFieldName(edited, node.id, inputName, mappedFields, displayNameResolver)
            // A mapped field shows its linked name; otherwise the formatted value is shown. Null
            // means no pill.
            val frontier = mappedField ?: edited?.let { formatPillValue(it) }
            val pillLeft: Float
            if (frontier != null) {
                val framePaint = if (fieldEdited && mappedField == null) paints.pillStrong else paints.pill
                val linkGlyph = if (mappedField != null) 26f else 0f
                // Pill text may use 60% of the node width, minus 20 edge inset, 28 pill padding
                // and the link glyph. For example, width 300 gives 132, or 106 when linked.
                val framePill = ellipsizeMiddle(
                    frontier,
                    node.width * 0.6f - 20f - 28f - linkGlyph,
                    framePaint
                )
                // 14px padding on each side of the text, plus the link glyph when the field is
                // mapped.
                val pillW = framePaint.measureText(framePill) + 28f + linkGlyph
                pillLeft = rightEdge - pillW
                val pillTop = rowCenter - 16f
                val (fillColor, fillText) = when {
                    // As off rises, the linked fill moves toward the plain pill colour.
                    mappedField != null -> lerp(colors.linkedPill, colors.pill, off) to offText(colors.onLinkedPill, off, colors)
                    fieldEdited -> colors.pill to offText(colors.primary, off, colors)
                    else -> colors.pill to offText(colors.onSurface, off, colors)
                }
                drawRoundRect(
                    color = faded(fillColor, alpha),
                    topLeft = Offset(pillLeft, pillTop),
                    size = Size(pillW, 32f),
                    cornerRadius = CornerRadius(16f)
                )
                var pillTextLeft = pillLeft + 14f
                if (mappedField != null) {
                    val linkTop = rowCenter - 10f
                    translate(pillTextLeft, linkTop) {
                        with(icons.link) { draw(Size(20f, 20f), alpha, ColorFilter.tint(fillText)) }
                    }
                    // The link glyph takes 20px icon plus a 6px gap, matching linkGlyph.
                    pillTextLeft += linkGlyph
                }
                framePaint.color = faded(fillText, alpha).toArgb()
                native.drawText(framePill, pillTextLeft, framePaint.baselineFor(rowCenter), framePaint)
            } else {
                // With no value to show, the label may run to the right edge.
                pillLeft = rightEdge
            }
            labelPaint.color = faded(offText(if (editableInput) colors.primary else colors.onSurfaceVariant, off, colors), alpha).toArgb()
            // Inputs in shownInputs get a marker icon after the label.
            val shown = inputName in shownInputs
            val shownMark = if (shown) 32f else 0f
            val shownLabel = instance?.labels?.get(inputName) ?: Subgraphs.displayName(inputName)
            // The label gets whatever lies left of the pill, less a 16px gap and the marker. With
            // no pill this reaches rightEdge.
            val label = ellipsizeEnd(shownLabel, pillLeft - leftEdge - 16f - shownMark, labelPaint)
            native.drawText(label, leftEdge, labelPaint.baselineFor(rowCenter), labelPaint)
            if (shown) {
                // The marker starts 6px after the ellipsized label's measured width.
                val sx = labelPaint.measureText(label) + leftEdge + 6f
                val sy = rowCenter - 13f
                translate(sx, sy) {
                    with(icons.shown) { draw(Size(26f, 26f), alpha, ColorFilter.tint(offMark(colors.onSurfaceVariant, off, colors))) }
                }
            }
        }
    }

    // Output rows: name right-aligned to the right edge, tinted by the slot type.
    node.outputs.forEachIndexed { index, output ->
        val rowCenter = top + WorkflowLayoutEngine.outputSlotY(node, index)
        // The paints are shared and mutable, so each colour is set just before the draw that uses
        // it.
        val outPaint = paints.label
        outPaint.color = faded(offText(colors.slot(output.type), off, colors), alpha).toArgb()
        val outLabel = ellipsizeEnd(output.name, node.width / 2f - 20f, outPaint)
        native.drawText(
            outLabel,
            rightEdge - outPaint.measureText(outLabel),
            outPaint.baselineFor(rowCenter),
            outPaint
        )
    }

    // The open button is drawn after the rows, so it paints over them.
    if (instance != null) {
        drawOpenButton(node, instance, colors, paints, icons, alpha)
    }

    // Highlight ring 7px outside the node edge - dashed for a candidate, solid otherwise.
    if (highlightState != NodeHighlightState.NONE) {
        drawRoundRect(
            color = faded(colors.primary, alpha),
            topLeft = Offset(left - 7f, top - 7f),
            size = Size(node.width + 14f, node.height + 14f),
            cornerRadius = CornerRadius(39f),
            style = Stroke(
                6f,
                pathEffect = if (highlightState == NodeHighlightState.CANDIDATE) {
                    PathEffect.dashPathEffect(floatArrayOf(18f, 12f), 0f)
                } else {
                    null
                }
            )
        )
    }
}
