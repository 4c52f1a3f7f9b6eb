package sh.hnet.comfychair.ui.components

import android.graphics.Paint
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import sh.hnet.comfychair.util.ConnectionValidator
import sh.hnet.comfychair.workflow.InputValue
import sh.hnet.comfychair.workflow.NodeTypeDefinition
import sh.hnet.comfychair.workflow.SlotPosition
import sh.hnet.comfychair.workflow.SubgraphLevels
import sh.hnet.comfychair.workflow.WorkflowLayoutEngine
import sh.hnet.comfychair.workflow.WorkflowNode

/** Display name of the field a value is linked to: a `{{field}}` placeholder in the value,
 * else the mapped field of the input; null if neither. */
private fun linkedFieldName(
    value: Any?,
    nodeId: String,
    inputName: String,
    mappedFields: Map<Pair<String, String>, String>,
    displayNameResolver: (String) -> String
): String? {
    // Only a value that is entirely one placeholder counts; "a {{seed}} b" does not match and
    // falls back to the mapped field.
    val field = (value as? String)?.let { Regex("""\{\{(\w+)\}\}""").matchEntire(it)?.groupValues?.get(1) }
        ?: mappedFields[Pair(nodeId, inputName)]
    return field?.let { displayNameResolver(it) }
}

/** Renders a literal value for a pill: strings collapse whitespace to one line. */
private fun formatPillValue(value: Any): String =
    if (value is String) value.replace(Regex("\\s+"), " ").trim() else value.toString()

/** Equality that tolerates JSON numbers parsing as Int where the primitive is Float (and
 * vice versa) and numeric strings converting losslessly. Everything else falls back to plain
 * equals. */
private fun valuesEqual(a: Any?, b: Any?, type: String): Boolean {
    // Covers identical values and both being null; after this a single null never matches.
    if (a == b) return true
    if (a == null || b == null) return false
    return when (type) {
        "INT" -> {
            // Numbers and numeric strings meet as Int, so 5, 5.0 and "5" compare equal for an INT
            // input.
            val ai = when (a) { is Number -> a.toInt(); is String -> a.toIntOrNull(); else -> null }
            val bi = when (b) { is Number -> b.toInt(); is String -> b.toIntOrNull(); else -> null }
            ai != null && bi != null && ai == bi
        }
        "FLOAT" -> {
            val ad = when (a) { is Number -> a.toDouble(); is String -> a.toDoubleOrNull(); else -> null }
            val bd = when (b) { is Number -> b.toDouble(); is String -> b.toDoubleOrNull(); else -> null }
            ad != null && bd != null && ad == bd
        }
        else -> a == b
    }
}

// ── Hit testing ──────────────────────────────────────────────────────

fun findOutputSlotAt(
    graphX: Float, graphY: Float,
    nodes: List<WorkflowNode>,
    slotHitRadius: Float
): SlotPosition? {
    var best: SlotPosition? = null
    // Only slots within the radius qualify; the bound shrinks to the nearest distance found so
    // far.
    var bestDistSq = slotHitRadius * slotHitRadius
    for (node in nodes) {
        // Output sockets sit on the node's right edge.
        val outX = node.x + node.width
        node.outputs.forEachIndexed { index, out ->
            val slotPoint = Offset(outX, node.y + WorkflowLayoutEngine.outputSlotY(node, index))
            val dx = graphX - slotPoint.x
            val dy = graphY - slotPoint.y
            val distSq = dx * dx + dy * dy
            // With <=, a later slot at an equal distance wins the tie.
            if (distSq <= bestDistSq) {
                bestDistSq = distSq
                best = SlotPosition(node.id, out.name, true, index, slotPoint, out.type)
            }
        }
    }
    return best
}

fun findInputSlotAt(
    graphX: Float, graphY: Float,
    nodes: List<WorkflowNode>,
    slotHitRadius: Float,
    nodeDefinitions: Map<String, NodeTypeDefinition>,
    valueSockets: Boolean = false
): SlotPosition? {
    var best: SlotPosition? = null
    var bestDistSq = slotHitRadius * slotHitRadius
    for (node in nodes) {
        val inX = node.x
        // The index counts every input, skipped rows included, so each socket stays on its own row
        // height.
        node.inputs.entries.forEachIndexed { index, (name, inputValue) ->
            val valueRowType = if (inputValue is InputValue.Literal && valueSockets)
                // Literal rows become targets only in value-socket mode and only if they resolve
                // to a type.
                valueRowType(node, name, nodeDefinitions) else null
            if (inputValue !is InputValue.Connection &&
                inputValue !is InputValue.UnconnectedSlot && valueRowType == null
            ) return@forEachIndexed
            val slotPoint = Offset(inX, node.y + WorkflowLayoutEngine.rowCenterY(index))
            val dx = graphX - slotPoint.x
            val dy = graphY - slotPoint.y
            val distSq = dx * dx + dy * dy
            if (distSq <= bestDistSq) {
                bestDistSq = distSq
                val type = when {
                    valueRowType != null -> valueRowType
                    inputValue is InputValue.UnconnectedSlot -> inputValue.slotType
                    inputValue is InputValue.Connection ->
                        nodeDefinitions[node.classType]?.inputs?.find { it.name == name }?.type
                    else -> null
                }
                // Inputs are identified by name; the slot index is always 0.
                best = SlotPosition(node.id, name, false, 0, slotPoint, type)
            }
        }
    }
    return best
}

/** The primitive type a socket row links as, gated by [ConnectionValidator]. */
private fun linkableValueType(
    node: WorkflowNode,
    inputName: String,
    nodeDefinitions: Map<String, NodeTypeDefinition>
): String? = ConnectionValidator.linkableValueType(nodeDefinitions[node.classType], inputName)

/** Rows that get a link socket in value-socket mode: linkable primitives, plus inputs with
 * options that are not force-input. */
private fun valueRowType(
    node: WorkflowNode,
    inputName: String,
    nodeDefinitions: Map<String, NodeTypeDefinition>
): String? {
    // Linkable primitives take precedence over the options rule.
    linkableValueType(node, inputName, nodeDefinitions)?.let { return it }
    val def = nodeDefinitions[node.classType]?.inputs?.find { it.name == inputName } ?: return null
    return if (def.options != null && !def.forceInput) def.type else null
}


// ── Node body shapes ─────────────────────────────────────────────────

/** Bounds of a node's Open button. */
fun openButtonBounds(node: WorkflowNode): Rect {
    // Pill is 72 tall with a 20 margin at the bottom and sides; for y=100 and height=300 it spans
    // 308 to 380.
    val top = node.y + node.height - 20f - 72f
    val left = node.x + 20f
    val right = node.x + node.width - 20f
    return Rect(left, top, right, top + 72f)
}

/**
 * Multiplies rather than replaces, so a color that is already translucent stays proportionally
 * fainter.
 */
private fun Color.fade(alpha: Float) = copy(alpha = this.alpha * alpha)

private fun DrawScope.drawOpenButton(
    node: WorkflowNode,
    text: InstanceText,
    colors: CanvasColors,
    paints: GraphPaints,
    icons: GraphIcons,
    alpha: Float
) {
    val rect = openButtonBounds(node)
    drawRoundRect(
        color = colors.openButton.fade(alpha),
        topLeft = rect.topLeft,
        size = rect.size,
        cornerRadius = CornerRadius(36f)
    )
    // These paints are shared, so the color is set on every call.
    val label = paints.labelStrong.apply { color = colors.onOpenButton.fade(alpha).toArgb() }
    val subtitle = paints.label.apply { color = colors.onSurfaceVariant.fade(alpha).toArgb() }
    val count = " (${text.count})"
    // Text must stop before the 12 gap and the 32 icon that sit inside the 24 right padding.
    val rightEdge = rect.right - 24f - 32f - 12f
    // Button width less 24 padding per side, the 32 icon and the 12 gap.
    val maxTextWidth = rect.right - rect.left - 48f - 32f - 12f
    // The name gets whatever width the open word and the count leave
    val fixedWidth = label.measureText(text.open) +
        subtitle.measureText(count) +
        (text.name?.let { label.measureText(" ") } ?: 0f)
    val shownName = text.name?.let {
        ellipsizeEnd(it, (maxTextWidth - fixedWidth).coerceAtLeast(0f), label)
    }?.takeIf { it.isNotEmpty() }
    // Runs in reading order: the open word, the name, then the count; the icon follows them
    val runs = buildList {
        add(text.open to label)
        if (shownName != null) add(" $shownName" to label)
        add(count to subtitle)
    }
    // Text and icon together are centered in the button
    val contentWidth = runs.sumOf { (s, p) -> p.measureText(s).toDouble() }.toFloat()
        .coerceAtMost(maxTextWidth)
    // The gap and icon are included so the whole group, not just the text, is centered.
    val textWidth = contentWidth + 12f + 32f
    var x = rect.center.x - textWidth / 2f
        val textY = rect.center.y
        val cvs = drawContext.canvas.nativeCanvas
        for ((s, p) in runs) {
            // Each run is clipped to what remains before the icon, so a long run can cut off the
            // count.
            val painted = ellipsizeEnd(s, (rightEdge - x).coerceAtLeast(0f), p)
            cvs.drawText(painted, x, p.baselineFor(textY), p)
            x += p.measureText(painted)
        }
    val iconLeft = x + 12f
    val iconTop = textY - 32f / 2f
    translate(iconLeft, iconTop) {
        with(icons.open) {
            draw(
                size = Size(32f, 32f),
                alpha = alpha, colorFilter = ColorFilter.tint(colors.onOpenButton)
            )
        }
    }
}

// ── Port strips ──────────────────────────────────────────────────────

/** Width of the port strip's tab. */
private const val PORT_STRIP_TAB_SIZE = 48f
private const val PORT_STRIP_ICON_SIZE = 32f

private fun portStripBounds(node: WorkflowNode): Rect {
    // Inputs nodes put the tab on their right edge; other nodes put it on their left edge,
    // centered on that edge.
    val tabX = if (SubgraphLevels.isInputsNode(node)) node.x + node.width else node.x
    return Rect(
        tabX - PORT_STRIP_TAB_SIZE / 2f,
        node.y,
        tabX + PORT_STRIP_TAB_SIZE / 2f,
        node.y + node.height
    )
}

/** How far below the node's top the strip plate reaches: 64 when closed, the whole
 * node height when fully open. */
private fun portStripCoveredTo(node: WorkflowNode, spread: Float): Float =
    (node.height - 64f) * spread + 64f

/** Glass plate growing down from the strip's top as [spread] goes from 0 to 1, while the
 * inputs/outputs icon fades out. */
private fun DrawScope.drawPortStripBlock(
    node: WorkflowNode,
    colors: CanvasColors,
    paints: GraphPaints,
    icons: GraphIcons,
    alpha: Float,
    spread: Float
) {
    val tab = portStripBounds(node)
    if (spread > 0f) {
        val radius = (tab.right - tab.left) / 2f
        val bottom = tab.top + portStripCoveredTo(node, spread)
        // The plate reaches full opacity by spread 0.25, well before it finishes growing.
        val plate = colors.stripGlass.copy(alpha = alpha * (spread * 4f).coerceAtMost(1f))
        if (colors.isDark) {
            drawRoundRect(plate, tab.topLeft, Size(tab.right - tab.left, bottom - tab.top),
                CornerRadius(radius))
        } else {
            paints.shadow.color = plate.toArgb()
            // The shadow follows the plate's current alpha, so it fades in together with the
            // plate.
            setElevationShadow(paints.shadow, colors, plate.alpha)
            drawIntoCanvas {
                it.nativeCanvas.drawRoundRect(tab.left, tab.top, tab.right, bottom,
                    radius, radius, paints.shadow)
            }
        }
    }
    // At full spread the icon would be invisible, so drawing stops here.
    if (spread >= 1f) return
    val headerCenterY = node.y + 32f
    val cornerLeft = tab.center.x - PORT_STRIP_ICON_SIZE / 2f
    val cornerTop = headerCenterY - PORT_STRIP_ICON_SIZE / 2f
    translate(cornerLeft, cornerTop) {
        val icon = if (SubgraphLevels.isInputsNode(node)) icons.inputs else icons.outputs
        with(icon) {
            draw(
                size = Size(PORT_STRIP_ICON_SIZE, PORT_STRIP_ICON_SIZE),
                alpha = alpha * (1f - spread), colorFilter = ColorFilter.tint(colors.onSurfaceVariant)
            )
        }
    }
}

/** The port strip: a glass capsule with the title and the socket names beside it at their
 * row heights. Rows still covered by the tab while it opens are not drawn. */
private fun DrawScope.drawPortStrip(
    node: WorkflowNode,
    title: String,
    addLabel: String,
    rowTypes: List<String?>,
    rowNames: List<String>,
    colors: CanvasColors,
    paints: GraphPaints,
    icons: GraphIcons,
    alpha: Float,
    spread: Float
) {
    val strip = portStripBounds(node)
    val plate = colors.stripGlass.copy(alpha = alpha * 0.7f)
    // Half the width makes the ends semicircular.
    val radius = (strip.right - strip.left) / 2f
    if (colors.isDark) {
        // Dark theme: plain fill, no shadow
        drawRoundRect(plate, strip.topLeft, strip.size, CornerRadius(radius))
    } else {
        paints.shadow.color = plate.toArgb()
        setElevationShadow(paints.shadow, colors, alpha)
        drawIntoCanvas {
            it.nativeCanvas.drawRoundRect(strip.left, strip.top, strip.right, strip.bottom,
                radius, radius, paints.shadow)
        }
    }
    // At full spread the text alpha is zero, so labels are skipped.
    if (spread >= 1f) return
    val isInputs = SubgraphLevels.isInputsNode(node)
    val textAlpha = alpha * (1f - spread)
    val coveredTo = portStripCoveredTo(node, spread)
    val cvs = drawContext.canvas.nativeCanvas
    fun drawLabelOutside(label: String, centerY: Float, paint: Paint) {
        // Inputs labels end 12 left of the strip; outputs labels start 12 right of it.
        val labelX = if (isInputs) strip.left - 12f - paint.measureText(label)
            else strip.right + 12f
        cvs.drawText(label, labelX, paint.baselineFor(centerY), paint)
    }
    // Titles face outward like row labels: left column on inputs nodes, right on outputs
    val titlePaint = paints.labelStrong.apply { color = colors.onSurfaceVariant.copy(alpha = textAlpha).toArgb() }
    drawLabelOutside(title, node.y + 32f, titlePaint)
    // Rows the fading tab still covers are not painted
    rowNames.forEachIndexed { index, name ->
        if (spread > 0f && WorkflowLayoutEngine.rowCenterY(index) < coveredTo) return@forEachIndexed
        val isAddSocket = SubgraphLevels.isAddSocket(name)
        paints.label.color = (if (isAddSocket) colors.onSurfaceVariant
            else colors.slot(rowTypes.getOrNull(index))).copy(alpha = textAlpha).toArgb()
        // Add sockets are drawn slanted and labelled with addLabel
        paints.label.textSkewX = if (isAddSocket) -0.25f else 0f
        drawLabelOutside(if (isAddSocket) addLabel else name,
            node.y + WorkflowLayoutEngine.rowCenterY(index), paints.label)
        // Reset so the shared paint does not carry the slant into other drawing.
        paints.label.textSkewX = 0f
    }
}
