package sh.hnet.comfychair.viewmodel.base

import android.graphics.Bitmap
import android.net.Uri
import sh.hnet.comfychair.util.GenerationOutput

/** Default implementation of [VideoResultState]. */
data class VideoResult(
    override val previewBitmap: Bitmap? = null,
    override val currentVideoUri: Uri? = null,
    override val generationOutputs: List<GenerationOutput> = emptyList(),
    override val currentResultIndex: Int = 0,
    override val isFetching: Boolean = false
) : VideoResultState
