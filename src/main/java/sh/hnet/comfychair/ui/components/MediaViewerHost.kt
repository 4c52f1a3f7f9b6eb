package sh.hnet.comfychair.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.util.lerp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import sh.hnet.comfychair.ui.screens.MediaViewerScreen
import sh.hnet.comfychair.viewmodel.MediaViewerViewModel

private const val FLIGHT_MS = 350

/** How long the open morph waits for the current page to finish loading before revealing
 *  the viewer anyway. */
private const val LANDING_WAIT_MS = 500L

/**
 * The app's [MediaViewerOpener]; it must be provided by an ancestor, reading it without
 * one throws.
 */
val LocalMediaViewer =
    staticCompositionLocalOf<MediaViewerOpener> { error("No media viewer provided") }

/**
 * Whether the content reading this is covered by the open media viewer; false unless
 * provided.
 */
val LocalCoveredByMediaViewer = compositionLocalOf { false }

/**
 * True inside the viewer while the open morph has not revealed it yet, so the viewer can
 * defer work until it has landed; false otherwise.
 */
val LocalMediaViewerLanding = compositionLocalOf { false }

/**
 * Hosts the media viewer above the content. Opening morphs the current page's still from
 * its registered origin to the fitted viewer area; closing morphs it from the viewer's
 * current frame back into the origin. While the viewer or a flight covers it, the origin
 * of the current page is hidden by key.
 */
@Composable
fun MediaViewerOverlay(
    viewModel: MediaViewerViewModel,
    onUseAsSource: (SourceTarget, SourceMedia) -> Unit,
) {
    val isOpen by viewModel.isOpen.collectAsState()
    val ui by viewModel.uiState.collectAsState()
    val origins = LocalMediaOrigins.current
    val scope = rememberCoroutineScope()

    var placeholderSize by remember { mutableStateOf(IntSize.Zero) }
    var flight by remember { mutableStateOf<MediaFlight?>(null) }
    var shown by remember { mutableStateOf(false) }

    // Hide the current page's origin while the viewer is shown or a flight still covers it.
    val currentKey =
        if (isOpen) remember(ui.mode, ui.items, ui.currentIndex) { viewModel.currentOriginKey() } else null
    // Runs after every applied composition, so the origin is hidden in the same frame the viewer
    // or a flight first covers it. It is cleared once both are gone or the viewer closes.
    SideEffect { origins.hiddenKey = if (isOpen && (shown || flight != null)) currentKey else null }

    // Open: fly from the page's origin to the fitted destination; without a visible origin,
    // a still or a measured overlay, just reveal.
    LaunchedEffect(isOpen) {
        // A change of isOpen cancels a running open effect, so this resets whatever state that
        // effect left behind.
        if (!isOpen) {
            shown = false
            flight = null
            return@LaunchedEffect
        }
        val key = viewModel.currentOriginKey()
        val origin = key?.let { origins[it] }
        // Prefer the origin's own still; fall back to the viewer's current still.
        val still = origin?.still ?: viewModel.currentStill()
        // placeholderSize stays zero until the first measure pass. A non-positive height would
        // break the aspect division below.
        if (
            origin == null || !origin.visible || still == null || still.height <= 0 || placeholderSize == IntSize.Zero
        ) {
            shown = true
            return@LaunchedEffect
        }
        // For example, a 1024×768 still gives an aspect of about 1.333.
        val stillAspect = still.width.toFloat() / still.height
        val placeholder = Rect(Offset.Zero, placeholderSize.toSize())
        val newFlight =
            MediaFlight(
                image = still.asImageBitmap(),
                from = origin.bounds,
                to = placeholder.fitted(stillAspect),
                fromCornerPx = origin.cornerPx,
                toCornerPx = 0f,
                fromBackdrop = 0f,
                toBackdrop = 1f,
            )
        flight = newFlight
        newFlight.run()
        // A close request can replace the flight while this one runs. The open flight must then
        // neither reveal the viewer nor clear the close flight.
        if (flight != newFlight) return@LaunchedEffect // superseded by another flight
        // Hold the flight until the current page has finished loading, at most LANDING_WAIT_MS.
        withTimeoutOrNull(LANDING_WAIT_MS) { viewModel.uiState.first { !it.isLoading } }
        if (flight != newFlight) return@LaunchedEffect
        shown = true
        // Give the revealed viewer one frame to draw, then retire the flight.
        withFrameNanos { }
        // Only clear the flight it started, so a close flight started meanwhile keeps running.
        if (flight == newFlight) flight = null
    }

    // Close requests report the viewer's current scale, vertical offset, corner radius and
    // backdrop alpha; the flight starts from that frame and lands in the origin, then the
    // viewer closes. Returns false when no morph is possible.
    val requestClose: (ViewerCloseFrom) -> Boolean = { from ->
        val origin = viewModel.currentOriginKey()?.let { origins[it] }
        val still = viewModel.currentStill() ?: origin?.still
        if (still == null || origin == null || !origin.visible || still.height <= 0 || placeholderSize == IntSize.Zero) {
            false // no morph possible
        } else {
            val stillAspect = still.width.toFloat() / still.height
            val placeholder = Rect(Offset.Zero, placeholderSize.toSize())
            val newFlight =
                MediaFlight(
                    image = still.asImageBitmap(),
                    from = placeholder.fitted(stillAspect).transformed(placeholder.center, from.scale, from.offsetY),
                    to = origin.bounds,
                    fromCornerPx = from.cornerPx,
                    toCornerPx = origin.cornerPx,
                    fromBackdrop = from.backdropAlpha,
                    toBackdrop = 0f,
                )
            flight = newFlight
            // Hides the viewer at once so only the flight is visible. The viewer stays composed
            // until close() runs after landing.
            shown = false
            scope.launch {
                newFlight.run()
                // Closing only after landing turns isOpen false, and the open effect then clears
                // the flight.
                viewModel.close()
            }
            // True tells the caller the morph owns the close, so the caller must not close the
            // viewer itself.
            true
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().onSizeChanged { placeholderSize = it },
        contentAlignment = Alignment.TopStart,
    ) {
        if (isOpen) {
            ViewerSystemBars(ui.isUiVisible)
            // Uses alpha rather than leaving out composition, so the viewer is composed and can
            // load while the open flight is still in the air.
            Box(Modifier.fillMaxSize().graphicsLayer { alpha = if (shown) 1f else 0f }) {
                CompositionLocalProvider(LocalMediaViewerLanding provides !shown) {
                    MediaViewerScreen(
                        viewModel = viewModel,
                        onClose = { viewModel.close() },
                        onUseAsSource = onUseAsSource,
                        onRequestClose = requestClose,
                    )
                }
            }
        }
        // The flight is declared after the viewer, so it draws on top of it.
        flight?.let { MediaFlightLayer(it) }
    }
}

@Composable
private fun MediaFlightLayer(flight: MediaFlight) {
    val t = flight.progress.value
    val rect = lerp(flight.from, flight.to, t)
    val cornerDp = with(LocalDensity.current) { lerp(flight.fromCornerPx, flight.toCornerPx, t).toDp() }
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = lerp(flight.fromBackdrop, flight.toBackdrop, t))),
    )
    // The flying image, cropped into the interpolated rect with interpolated corners.
    Image(
        bitmap = flight.image,
        contentDescription = null,
        modifier = Modifier
            .layout { measurable, constraints ->
                // Measure exactly at the interpolated rect, independent of the parent's constraints.
                val w = (rect.right - rect.left).roundToInt().coerceAtLeast(0)
                // Constraints.fixed rejects negative sizes, which a degenerate interpolated rect
                // could otherwise produce.
                val h = (rect.bottom - rect.top).roundToInt().coerceAtLeast(0)
                val placeable = measurable.measure(Constraints.fixed(w, h))
                // Takes the parent's full size and places the image at the rect's offset. Rects
                // are therefore in this overlay's coordinates.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeable.place(rect.left.roundToInt(), rect.top.roundToInt())
                }
            }
            .clip(RoundedCornerShape(cornerDp)),
        contentScale = ContentScale.Crop,
    )
}

/** Scales about [pivot], then translates vertically by [offsetY]. */
private fun Rect.transformed(
    pivot: Offset,
    scale: Float,
    offsetY: Float,
): Rect =
    Rect(
        pivot.x + (left - pivot.x) * scale,
        pivot.y + (top - pivot.y) * scale + offsetY,
        pivot.x + (right - pivot.x) * scale,
        pivot.y + (bottom - pivot.y) * scale + offsetY,
    )

/**
 * The viewer's immersive system bars: light bar appearance off, transient bars by swipe,
 * shown or hidden with [barsVisible]. Saves the previous bar state on enter and restores it
 * on leave.
 */
@Composable
private fun ViewerSystemBars(barsVisible: Boolean) {
    val view = LocalView.current
    // Without an Activity in the context chain, the system bars are left untouched.
    val window = view.context.findActivity()?.window ?: return
    val controller = WindowCompat.getInsetsController(window, view)

    // Keyed on the controller, so the bar state is saved before it is changed and restored exactly
    // once when the viewer leaves.
    DisposableEffect(controller) {
        val lightStatusBars = controller.isAppearanceLightStatusBars
        val lightNavigationBars = controller.isAppearanceLightNavigationBars
        val behavior = controller.systemBarsBehavior
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        onDispose {
            // Bars hidden by the viewer are shown again before the saved appearance and behavior
            // are put back.
            controller.show(WindowInsetsCompat.Type.systemBars())
            controller.isAppearanceLightStatusBars = lightStatusBars
            controller.isAppearanceLightNavigationBars = lightNavigationBars
            controller.systemBarsBehavior = behavior
        }
    }

    LaunchedEffect(controller, barsVisible) {
        if (barsVisible) {
            controller.show(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
    }
}

private fun Context.findActivity(): Activity? {
    var c = this
    // Unwraps context wrappers until an Activity is found. The result is null if the chain ends
    // without one.
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}
