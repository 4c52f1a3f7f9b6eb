package sh.hnet.comfychair.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntSize

/**
 * Renders a decoded [bitmap] fitted to the view bounds: the whole image is shown,
 * letterboxed on the scrim colour, and can be zoomed via [zoomable].
 * [onSingleTap] is forwarded to the zoom state.
 */
@Composable
fun ImageViewer(
    bitmap: Bitmap,
    modifier: Modifier = Modifier,
    onSingleTap: () -> Unit = {}
) {
    // Zoom bounds come from the bitmap's pixel size, not the view size.
    val state = rememberZoomState(
        contentSize = IntSize(bitmap.width, bitmap.height),
        onSingleTap = onSingleTap
    )
    // Keyed on bitmap, so the wrapper is rebuilt only when a different bitmap arrives, not on
    // every recomposition.
    val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim),
        contentAlignment = Alignment.Center
    ) {
        // A null contentDescription makes accessibility services treat the image as decorative.
        Image(
            bitmap = imageBitmap,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .zoomable(state),
            contentScale = ContentScale.Fit
        )
    }
}
