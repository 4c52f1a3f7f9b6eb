/*
 * Shows a read-only preview of a workflow graph parsed from JSON, fitted and centred inside its
 * container. The container size from onSizeChanged becomes a padded aspect ratio, and that ratio
 * together with the JSON keys a background job that builds the graph, its bounds and its node
 * definitions. A loading indicator shows until that result exists, then the canvas is drawn with a
 * scale and offset derived from the bounds. A transparent overlay on top takes taps and carries
 * the accessibility description.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.LoadingIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.workflow.WorkflowGraphPreparation
import sh.hnet.comfychair.workflow.WorkflowLayoutEngine

/**
 * Small-screen, read-only graph preview backed by [WorkflowGraphCanvas].
 *
 * The graph is parsed and laid out at the live aspect ratio of the container,
 * then scaled uniformly with no upscaling.
 */
@Composable
internal fun WorkflowGraphPreview(
    jsonContent: String,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val nodeTypeRegistry = ConnectionManager.nodeTypeRegistry
    // Starts at zero, so the first composition has no aspect ratio and preparation waits for the
    // first measured size.
    var containerSize by remember { mutableStateOf(IntSize.Zero) }
    val paddingPx = with(LocalDensity.current) { 12.dp.toPx() }
    // Aspect ratio of the padded content area, rounded to one decimal to limit re-layouts
    val layoutAspectRatio = containerSize.takeIf { it.width > 0 && it.height > 0 }
        ?.let { size ->
            val contentWidth = size.width.toFloat() - 2f * paddingPx
            // Example: a 400x300 px container with 12 px padding gives 376/276 ≈ 1.362, times 10
            // rounds to 14, so the ratio is 1.4.
            val contentHeight = size.height.toFloat() - 2f * paddingPx
            (contentWidth / contentHeight * 10f).roundToInt() / 10f
        }
    val preparedGraph by produceState<PreparedGraph?>(
        initialValue = null,
        key1 = jsonContent,
        key2 = layoutAspectRatio,
    ) {
        // While the size is unknown the producer exits without setting a value, so the loading
        // indicator stays; the key change on first measure relaunches it.
        val aspectRatio = layoutAspectRatio ?: return@produceState
        // Parsing and layout run off the main thread, and any exception becomes null, which
        // renders the same as still loading. The previous graph stays in the state until a new
        // result replaces it.
        value = withContext(Dispatchers.Default) {
            runCatching {
                val graph = WorkflowGraphPreparation.prepare(
                    jsonContent = jsonContent,
                    registry = nodeTypeRegistry,
                    targetAspect = aspectRatio,
                )
                PreparedGraph(
                    graph = graph,
                    bounds = WorkflowLayoutEngine().calculateBounds(graph),
                    nodeDefinitions = WorkflowGraphPreparation.nodeDefinitions(graph, nodeTypeRegistry),
                )
            }.getOrNull()
        }
    }

    Box(
        modifier = modifier.onSizeChanged { containerSize = it },
        contentAlignment = Alignment.TopStart,
    ) {
        val prepared = preparedGraph
        when {
            prepared == null -> LoadingIndicator(modifier = Modifier.align(Alignment.Center))
            // Draws nothing while unmeasured or when the bounds have no area, which also avoids
            // dividing by zero in the fit scale.
            containerSize == IntSize.Zero || prepared.bounds.width <= 0f || prepared.bounds.height <= 0f -> Unit
            else -> {
                val bounds = prepared.bounds
                val fitScale = min(
                    (containerSize.width - 2f * paddingPx) / bounds.width,
                    (containerSize.height - 2f * paddingPx) / bounds.height,
                )
                // Clamped to 1 so small graphs are never enlarged; bounds 752 wide in 376 px of
                // content give 0.5, while bounds 200 wide give 1.88, which clamps to 1.
                val scale = min(1f, fitScale)
                // Centres the scaled bounds in the full container, shifted by minX and minY; with
                // a 400 px container, bounds 200 wide, minX 50 and scale 1, x = 100 - 50 = 50, so
                // the graph spans 100 to 300.
                val offset = Offset(
                    x = (containerSize.width - bounds.width * scale) / 2f - bounds.minX * scale,
                    y = (containerSize.height - bounds.height * scale) / 2f - bounds.minY * scale,
                )

                // The no-op transform callback and disabled manual transform keep the preview at
                // this computed framing.
                WorkflowGraphCanvas(
                    graph = prepared.graph,
                    scale = scale,
                    offset = offset,
                    onTransform = { _, _ -> },
                    modifier = Modifier.fillMaxSize(),
                    isEditMode = false,
                    renderedGroups = prepared.renderedGroups,
                    notes = prepared.graph.notes,
                    nodeDefinitions = prepared.nodeDefinitions,
                    enableManualTransform = false,
                    appearInPlace = true,
                )
            }
        }
        // Clickable overlay outside the rendered branch so it always provides the
        // button role, even while the graph is still loading.
        Spacer(
            modifier = Modifier
                .matchParentSize()
                .clickable(role = Role.Button, onClick = onClick)
                .semantics { contentDescription = description },
        )
    }
}
