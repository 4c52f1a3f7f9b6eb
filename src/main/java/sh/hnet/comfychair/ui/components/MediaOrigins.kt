package sh.hnet.comfychair.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.toSize

/*
 * The media-open transition machinery. A tile publishes a [MediaOrigin]
 * under a stable key via [mediaOrigin], and hides its own media while its
 * key is the registry's [MediaOrigins.hiddenKey].
 */

/** The surfaces one fly-in can travel between. */
class MediaOrigins {
    /**
     * This is a plain map, not snapshot state, so put and remove never trigger recomposition. Only
     * hiddenKey does.
     */
    private val origins = HashMap<String, MediaOrigin>()

    /** The key of the origin currently hidden, or null. */
    var hiddenKey: String? by mutableStateOf(null)

    internal fun put(key: String, origin: MediaOrigin) {
        // Replaces any origin already stored under this key.
        origins[key] = origin
    }

    internal fun remove(key: String) {
        origins.remove(key)
    }

    operator fun get(key: String): MediaOrigin? = origins[key]
}

val LocalMediaOrigins: ProvidableCompositionLocal<MediaOrigins> = staticCompositionLocalOf { MediaOrigins() }

/**
 * Publishes this composable's rectangle as [key]'s media origin (and clears
 * it when the host leaves composition) and hides what it draws while that
 * key is the registry's hidden key. [corner] is the host's corner radius;
 * [still] is a snapshot of the host's current media. No effects run while
 * [key] is null.
 */
internal fun Modifier.mediaOrigin(key: String?, corner: Dp, still: Bitmap? = null): Modifier {
  // With no key there is nothing to publish or hide, so the host is returned as is and no effects
  // are installed.
  if (key == null) return this
  return composed {
    // Read through updated state so the positioning callback always publishes the newest still
    // without restarting anything when the bitmap changes.
    val latestStill by rememberUpdatedState(still)
    val registry = LocalMediaOrigins.current
    val density = LocalDensity.current
    val cornerPx = with(density) { corner.toPx() }

    // Keyed on registry and key, so when either changes the entry under the old key is removed and
    // no stale rectangle outlives its tile.
    DisposableEffect(registry, key) {
      onDispose { registry.remove(key) }
    }

    this.onGloballyPositioned { coordinates ->
      val rect = Rect(coordinates.positionInRoot(), coordinates.size.toSize())
      // The rectangle is unclipped; visibility comes from the clipped root bounds, which are empty
      // once the tile is fully scrolled or clipped away.
      registry.put(key, MediaOrigin(rect, !coordinates.boundsInRoot().isEmpty, cornerPx, latestStill))
    }.graphicsLayer {
      // The hidden key is read inside the layer block, so a change only redraws the layer, and the
      // tile keeps publishing its position while invisible.
      alpha = if (registry.hiddenKey == key) 0f else 1f
    }
  }
}

/**
 * This rectangle fitted to [aspect] (width / height): the largest
 * same-centered rectangle of that shape inside this one. Returned unchanged
 * for a non-positive aspect or an empty rectangle.
 */
internal fun Rect.fitted(aspect: Float): Rect {
  if (aspect <= 0f || width <= 0f || height <= 0f) return this
  // A wider rectangle keeps its full height: 200x100 with aspect 1 gives 100x100, starting 50 in
  // from the left edge.
  val fitSize = if (width / height > aspect) {
    Size(height * aspect, height)
  } else {
    Size(width, width / aspect)
  }
  return Rect(Offset(center.x - fitSize.width / 2f, center.y - fitSize.height / 2f), fitSize)
}

/**
 * The key an output tile publishes its [mediaOrigin] under, built from the
 * prompt id and the stored file name.
 */
internal fun mediaOriginKey(promptId: String, filename: String): String = "output:${promptId}_$filename"
