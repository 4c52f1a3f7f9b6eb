/*
 * Declares read-only video result state that VideoResult implements with defaults.
 */
package sh.hnet.comfychair.viewmodel.base

import android.graphics.Bitmap
import android.net.Uri
import sh.hnet.comfychair.util.GenerationOutput

interface VideoResultState {
    val previewBitmap: Bitmap?
    val currentVideoUri: Uri?
    val generationOutputs: List<GenerationOutput>
    /**
     * VideoResult defaults this to 0, even with no outputs.
     */
    val currentResultIndex: Int
    val isFetching: Boolean
}
