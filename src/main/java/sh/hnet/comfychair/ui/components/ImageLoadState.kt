/*
 * Three states of an image load: in progress, a decoded bitmap, or failure.
 */
package sh.hnet.comfychair.ui.components

import android.graphics.Bitmap

private sealed class ImageLoadState {
    data object Loading : ImageLoadState()
    data class Success(val bitmap: Bitmap) : ImageLoadState()
    data object Error : ImageLoadState()
}
