package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import sh.hnet.comfychair.workflow.GraphBounds
import sh.hnet.comfychair.workflow.SlotColors
import sh.hnet.comfychair.workflow.WorkflowLayoutEngine
import sh.hnet.comfychair.workflow.WorkflowParser

/**
 * Small thumbnail preview of a workflow graph.
 *
 * Renders a miniature version of the workflow nodes without links or text,
 * using category colors from the shared SlotColors module.
 *
 * Data (parsing + layout + bounds) is computed with [remember] keyed on the
 * hash of [jsonContent] and the current theme, so it is cached across
 * recompositions and only re-computed when the content or theme changes.
 */
@Composable
fun WorkflowThumbnail(
    jsonContent: String,
    modifier: Modifier = Modifier,
    thumbnailSize: Dp = 48.dp
) {
    val isDarkTheme = isSystemInDarkTheme()

    val containerColor = MaterialTheme.colorScheme.surfaceContainerLow

    // Cache the per-node rect list and bounds so they are only re-computed when
    // the input content or theme changes.
    val data = remember(jsonContent.hashCode(), isDarkTheme) {
        computeThumbnailData(jsonContent, isDarkTheme)
    }

    Box(
        modifier = modifier
            .size(thumbnailSize)
            .clip(RoundedCornerShape(8.dp))
            .background(containerColor),
        contentAlignment = Alignment.TopStart
    ) {
        if (data != null && data.nodes.isNotEmpty()) {
            Canvas(Modifier.matchParentSize()) {
                val canvasW = size.width
                val canvasH = size.height
                val nodes = data.nodes
                val bounds = data.bounds

                val pad = 4.dp.toPx()
                val availW = canvasW - pad * 2
                val availH = canvasH - pad * 2

                // Zero-width bounds (a single column of nodes) would divide by zero, so that axis
                // falls back to 1f. Taking the smaller scale keeps the aspect ratio. For example,
                // with availW = availH = 40 and bounds of 400x200, scaleX = 0.1, scaleY = 0.2 and
                // scale = 0.1.
                val scaleX = if (bounds.width > 0) availW / bounds.width else 1f
                val scaleY = if (bounds.height > 0) availH / bounds.height else 1f
                val scale = minOf(scaleX, scaleY)

                val scaledW = bounds.width * scale
                val scaledH = bounds.height * scale
                // The leftover space is split evenly so the graph is centred. In the example
                // scaledH = 20, so offY = pad + 10.
                val offX = pad + (availW - scaledW) / 2f
                val offY = pad + (availH - scaledH) / 2f

                nodes.forEach { node ->
                    val nx = offX + (node.x - bounds.minX) * scale
                    val ny = offY + (node.y - bounds.minY) * scale
                    val minSize = 2f.dp.toPx()
                    // Clamping to at least 2dp keeps small nodes visible when a large graph scales
                    // down to a tiny size.
                    val nw = (node.width * scale).coerceAtLeast(minSize)
                    val nh = (node.height * scale).coerceAtLeast(minSize)

                    drawRoundRect(
                        color = node.color,
                        topLeft = Offset(nx, ny),
                        size = Size(nw, nh),
                        cornerRadius = CornerRadius(2f.dp.toPx())
                    )
                }
            }
        }
    }
}

/**
 * Thumbnail-specific data extracted from a workflow.
 */
private data class ThumbnailData(
    val nodes: List<ThumbnailNode>,
    val bounds: GraphBounds
)

/**
 * Parse workflow JSON and compute thumbnail-specific render data.
 * Returns null if the workflow has no nodes or cannot be parsed.
 */
private fun computeThumbnailData(
    jsonContent: String,
    isDarkTheme: Boolean
): ThumbnailData? {
    return try {
        val parser = WorkflowParser()
        val layoutEngine = WorkflowLayoutEngine()
        val parsedGraph = parser.parse(jsonContent, "", "")
        // An empty graph returns early, so no bounds are computed and only the background box is
        // drawn.
        if (parsedGraph.nodes.isEmpty()) return null
        val layouted = layoutEngine.layoutGraph(parsedGraph)
        val bounds = layoutEngine.calculateBounds(layouted)
        val nodes = layouted.nodes.map { node ->
            val colors = SlotColors.getCategoryColor(node.category, isDarkTheme)
            ThumbnailNode(node.x, node.y, node.width, node.height, colors.body)
        }
        ThumbnailData(nodes, bounds)
    } catch (e: Exception) {
        null
    }
}
