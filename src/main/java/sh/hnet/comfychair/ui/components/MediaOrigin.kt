package sh.hnet.comfychair.ui.components

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Rect

/**
 * Where the float comes from, and what stands in for the source while the float
 * is in the air.
 *
 * [still] is a bitmap of the source's pixels.
 */
class MediaOrigin(
    /** Where the float flies from. */
    val bounds: Rect,
    /** Whether the source is visible. */
    val visible: Boolean,
    val cornerPx: Float,
    val still: Bitmap?
)
