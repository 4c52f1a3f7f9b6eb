package sh.hnet.comfychair.ui.components

import android.graphics.Paint
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.util.lerp as lerpFloat
import sh.hnet.comfychair.workflow.GraphDetailLevel
import sh.hnet.comfychair.workflow.WorkflowEdge
import sh.hnet.comfychair.workflow.WorkflowNode
import sh.hnet.comfychair.workflow.routing.EdgeRouter

// A wire's curve can reach beyond its two nodes, so the box tested for
// visibility is padded in proportion to the nodes' combined extent.
private fun wireOnScreen(
  nodes: Map<String, WorkflowNode>,
  viewLeft: Float, viewTop: Float, viewWidth: Float, viewHeight: Float,
  edge: WorkflowEdge,
): Boolean {
  // A wire whose endpoint node is absent from the map is never treated as visible.
  val source = nodes[edge.sourceNodeId] ?: return false
  val target = nodes[edge.targetNodeId] ?: return false
  val minX = kotlin.math.min(source.x, target.x)
  val maxX = kotlin.math.max(source.x + source.width, target.x + target.width)
  val minY = kotlin.math.min(source.y, target.y)
  val maxY = kotlin.math.max(source.y + source.height, target.y + target.height)
  val spanX = maxX - minX
  // The padding grows with the pair's combined width plus height: nodes spanning 300 by 200 give a
  // margin of 500 × 0.4 + 100 = 300 on every side.
  val margin = (spanX + maxY - minY) * 0.4f + 100f
  return onScreen(
    viewLeft, viewTop, viewWidth, viewHeight,
    minX - margin, minY - margin, spanX + 2f * margin, maxY - minY + 2f * margin,
  )
}

// Blends the wire's emphasis between the two focus sets; the drawn width
// never drops below the emphasis width.
private fun DrawScope.drawWireUnclipped(
  nodes: Map<String, WorkflowNode>, colors: CanvasColors, router: EdgeRouter,
  focusProgress: Float, flowEdgeId: String, flow: Animatable<Float, AnimationVector1D>,
  paths: WirePaths, zoomBoost: Float, edge: WorkflowEdge, scale: Float,
  from: WireEmphasis, to: WireEmphasis,
) {
  // A focusProgress of 0 gives the old focus set's emphasis, and 1 gives the new one's.
  val recede = lerpFloat(from.recede, to.recede, focusProgress)
  val width = lerpFloat(from.width, to.width, focusProgress)
  // The width only grows once 0.375 × zoomBoost exceeds 1, that is for a boost above about 2.67; a
  // width of 2 at boost 4 is drawn as 3.
  drawEdge(
    edge, nodes, colors, router, scale, recede,
    kotlin.math.max(width, 0.375f * width * zoomBoost), flowEdgeId, flow.value, paths,
  )
}

private fun DrawScope.drawWire(
  fromFocus: MutableState<Set<String>>, toFocus: MutableState<Set<String>>,
  nodes: Map<String, WorkflowNode>, colors: CanvasColors, router: EdgeRouter,
  focusProgress: Float, flowEdgeId: String, flow: Animatable<Float, AnimationVector1D>,
  paths: WirePaths, zoomBoost: Float, edge: WorkflowEdge, scale: Float,
) {
  drawWireUnclipped(
    nodes, colors, router, focusProgress, flowEdgeId, flow, paths, zoomBoost, edge, scale,
    wireEmphasis(edge, fromFocus.value), wireEmphasis(edge, toFocus.value),
  )
}

// A node belongs to an area when the area lists it or when the node's
// centre lies inside the area's bounds.
private fun inArea(
  areas: List<Pair<Set<String>, Path>>, nodes: Map<String, WorkflowNode>,
  areaBounds: List<Rect>, nodeId: String, index: Int,
): Boolean {
  // areas and areaBounds are read at the same index, so the two lists must stay aligned.
  if (nodeId in areas[index].first) return true
  val node = nodes[nodeId] ?: return false
  return areaBounds[index].contains(Offset(node.x + node.width / 2f, node.y + node.height / 2f))
}

// Runs [block] clipped to everything outside the listed areas, nesting
// one difference clip per area.
private fun DrawScope.outsideAreas(
  areas: List<Pair<Set<String>, Path>>, order: List<Int>, index: Int = 0,
  block: DrawScope.() -> Unit,
) {
  // The recursion depth equals order.size, and an empty order runs the block without any clip.
  // Each nested difference clip cuts inside the previous one, so the block ends up outside every
  // listed area.
  if (index == order.size) {
    block()
    return
  }
  clipPath(areas[order[index]].second, ClipOp.Difference) {
    outsideAreas(areas, order, index + 1, block)
  }
}

// The previous level is kept in a plain array so storing it does not
// trigger recomposition; it is handed to next() along with the zoom level.
@Composable
fun rememberGraphDetailLevel(scale: Float): GraphDetailLevel {
  val density = LocalDensity.current.density
  val last = remember { arrayOfNulls<GraphDetailLevel>(1) }
  // On the first composition last[0] is null, so next() receives no previous level.
  val level = GraphDetailLevel.next(GraphDetailLevel.specZoom(scale, density), last[0])
  last[0] = level
  return level
}

// Title bar fill and ink: missing nodes use the error tones, subgraph
// instances the instance frame, active nodes their palette tint.
private fun titleBarColors(node: WorkflowNode, isMissing: Boolean, colors: CanvasColors): Pair<Color, Color> {
  if (isMissing) return colors.errorContainer to colors.onErrorContainer
  if (node.isSubgraphInstance) return colors.instanceFrame to colors.onInstanceFrame
  // Muted or bypassed nodes, and active nodes without a palette tint, fall back to the neutral
  // tint.
  if (!node.isMuted && !node.isBypassed) {
    return (colors.palette.titleTintOf(node) ?: colors.neutralTint) to colors.onSurface
  }
  return colors.neutralTint to colors.onSurface
}

private fun DrawScope.drawTitleSpread(
  left: Float, top: Float, width: Float, baseHeight: Float, title: String,
  color: Color, titleInk: Color, spread: Float, overviewTitleSize: Float,
  palette: CanvasColors, p: GraphPaints, alpha: Float,
  icon: VectorPainter? = null, trailingIcon: VectorPainter? = null,
) {
  // Nearly invisible bars are skipped entirely.
  if (alpha <= 0.01f) return
  // Height runs from 64 at spread 0 to baseHeight at spread 1; baseHeight 96 at spread 0.5 gives
  // 80.
  val height = 64f + (baseHeight - 64f) * spread
  // Fully spread title bars on a light surface get the block's elevation
  // shadow; otherwise the bar is filled, its bottom corners shrinking as
  // the bar collapses.
  if (spread >= 1f && !palette.isDark) {
    // The shadow branch always draws at baseHeight and full 32 corners, whatever the spread.
    p.shadow.color = color.copy(alpha = alpha).toArgb()
    p.shadow.setElevationShadow(palette, alpha)
    drawContext.canvas.nativeCanvas.drawRoundRect(
      left, top, left + width, top + baseHeight,
      32f, 32f, p.shadow,
    )
  } else {
    // The bottom corners lose one unit of radius per unit of collapse. At height 80 of 96 the
    // radius is 16, and it reaches 0 once the bar has collapsed by 32.
    val corner = kotlin.math.max(0f, 32f - (baseHeight - height))
    drawPath(
      path = Path().apply {
        addRoundRect(
          RoundRect(
            left, top, left + width, top + height,
            topLeftCornerRadius = CornerRadius(32f),
            topRightCornerRadius = CornerRadius(32f),
            bottomLeftCornerRadius = CornerRadius(corner),
            bottomRightCornerRadius = CornerRadius(corner),
          ),
        )
      },
      color = color.copy(alpha = alpha),
    )
  }
  p.blockTitle.textSize = 25f + (overviewTitleSize - 25f) * spread
  p.blockTitle.color = titleInk.copy(alpha = alpha).toArgb()
  // Headers wrap a second line only when the bar has room for one;
  // otherwise the title ellipsizes on a single line. A leading and a
  // trailing icon each take their space from the text width.
  val iconSlot = if (icon == null) 0f else p.blockTitle.textSize + p.blockTitle.textSize * 0.4f
  val trailingSpan =
    if (trailingIcon == null) 0f else p.blockTitle.textSize * 1.2f + p.blockTitle.textSize * 0.4f
  // The 48 covers the 24 inset on each side that the icon and text positions use.
  val textMaxWidth = width - 48f - iconSlot - trailingSpan
  val lines =
    if (height - 48f >= 2 * p.blockTitle.fontSpacing) {
      wrapTwoLines(title, textMaxWidth, p.blockTitle)
    } else {
      listOf(ellipsizeEnd(title, textMaxWidth, p.blockTitle))
    }
  // The first line moves up by half a spacing for each extra line, which keeps the block of lines
  // centred on the bar.
  val firstY = top + height / 2f - (lines.size - 1) * p.blockTitle.fontSpacing / 2f
  if (icon != null) {
    val size = p.blockTitle.textSize
    translate(left + 24f, firstY - size / 2f) {
      with(icon) { draw(Size(size, size), alpha, ColorFilter.tint(titleInk)) }
    }
  }
  lines.forEachIndexed { i, line ->
    drawContext.canvas.nativeCanvas.drawText(
      line, left + 24f + iconSlot,
      p.blockTitle.baselineFor(firstY + i * p.blockTitle.fontSpacing), p.blockTitle,
    )
  }
  if (trailingIcon != null) {
    val size = p.blockTitle.textSize * 1.2f
    translate(left + width - 24f - size, top + height / 2f - size / 2f) {
      with(trailingIcon) { draw(Size(size, size), alpha, ColorFilter.tint(palette.onSurfaceVariant)) }
    }
  }
}

// Fades a colour toward the outline tone by [off]; text fades toward the
// stronger outline, everything else toward the outline variant.
private fun Color.switchedOff(off: Float, palette: CanvasColors, text: Boolean = false): Color =
  if (off <= 0f) this else lerp(this, if (text) palette.outline else palette.outlineVariant, off)

// Selection ring around a block; dashed when the block is a candidate.
private fun DrawScope.drawBlockSelection(
  left: Float, top: Float, width: Float, height: Float,
  palette: CanvasColors, alpha: Float, minWidth: Float, candidate: Boolean,
) {
  // The stroke is at least 6 wide. The outset places its inner edge 4 beyond the block, and the
  // radius grows by the same outset to stay concentric with the block's 32 corners. At strength 6
  // this gives an outset of 7 and a radius of 39.
  val strength = maxOf(6f, minWidth)
  val outset = strength / 2f + 4f
  drawRoundRect(
    color = palette.primary.copy(alpha = alpha),
    topLeft = Offset(left - outset, top - outset),
    size = Size(width + 2 * outset, height + 2 * outset),
    cornerRadius = CornerRadius(32f + outset),
    style = androidx.compose.ui.graphics.drawscope.Stroke(
      width = strength,
      pathEffect = if (candidate) PathEffect.dashPathEffect(floatArrayOf(3f * strength, 2f * strength), 0f) else null,
    ),
  )
}

// Break a label into at most two lines by word; the overflow line ellipsizes.
private fun wrapTwoLines(text: String, maxWidth: Float, paint: Paint): List<String> {
  if (paint.measureText(text) <= maxWidth) return listOf(text)
  // Empty pieces are dropped, so runs of spaces collapse to a single space.
  val words = text.split(' ').filter { it.isNotEmpty() }
  var count = 0
  var line = ""
  for (word in words) {
    val candidate = if (line.isEmpty()) word else "$line $word"
    if (paint.measureText(candidate) <= maxWidth) {
      line = candidate
      count++
    } else {
      break
    }
  }
  // If even the first word is too wide, the whole text ellipsizes on one line.
  if (count == 0) return listOf(ellipsizeEnd(text, maxWidth, paint))
  val rest = words.drop(count).joinToString(" ")
  // An empty remainder line is dropped rather than drawn.
  return listOf(line, ellipsizeEnd(rest, maxWidth, paint)).filter { it.isNotEmpty() }
}

// Colour helpers for node drawing: scale a colour's alpha, and switch a
// colour off for text or for marks.
private fun drawNodeFaded(color: Color, alpha: Float): Color = color.copy(alpha = color.alpha * alpha)

private fun drawNodeOffText(color: Color, off: Float, palette: CanvasColors): Color =
  color.switchedOff(off, palette, true)

private fun drawNodeOffMark(color: Color, off: Float, palette: CanvasColors): Color = color.switchedOff(off, palette)
