/*
 * Holds, as Compose snapshot state, the mask editor's source image, paths, brush size and eraser
 * mode, together with callbacks into the screen that owns the mask. initialize must run before the
 * editor opens, and it replaces everything. The update functions only mirror new values back into
 * state and call no callbacks.
 */
package sh.hnet.comfychair.cache

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import android.graphics.Path
import sh.hnet.comfychair.viewmodel.MaskPathData

/**
 * Hands the image-to-image screen's mask state to the mask editor activity and its edits back
 * (snapshot state, so the editor recomposes when the callbacks update it).
 */
object MaskEditorStateHolder {
    var sourceImage: Bitmap? by mutableStateOf(null)
        private set
    var maskPaths: List<MaskPathData> by mutableStateOf(emptyList())
        private set
    var brushSize: Float by mutableStateOf(0f)
        private set
    var isEraserMode: Boolean by mutableStateOf(false)
        private set

    /**
     * Set only through initialize; null until it first runs.
     */
    var onPathAdded: ((Path, Boolean, Float) -> Unit)? = null
        private set
    var onClearMask: (() -> Unit)? = null
        private set
    var onInvertMask: (() -> Unit)? = null
        private set
    var onBrushSizeChange: ((Float) -> Unit)? = null
        private set
    var onEraserModeChange: ((Boolean) -> Unit)? = null
        private set

    /**
     * Every value and callback is replaced, so a later call drops the previous screen's callbacks.
     */
    fun initialize(
        sourceImage: Bitmap,
        initialPaths: List<MaskPathData>,
        initialBrushSize: Float,
        initialEraserMode: Boolean,
        onPathAdded: (Path, Boolean, Float) -> Unit,
        onClearMask: () -> Unit,
        onInvertMask: () -> Unit,
        onBrushSizeChange: (Float) -> Unit,
        onEraserModeChange: (Boolean) -> Unit,
    ) {
        this.sourceImage = sourceImage
        maskPaths = initialPaths
        brushSize = initialBrushSize
        isEraserMode = initialEraserMode
        this.onPathAdded = onPathAdded
        this.onClearMask = onClearMask
        this.onInvertMask = onInvertMask
        this.onBrushSizeChange = onBrushSizeChange
        this.onEraserModeChange = onEraserModeChange
    }

    /**
     * Updates the displayed state only; the owning screen reports its changes through these
     * functions.
     */
    fun updateMaskPaths(paths: List<MaskPathData>) {
        maskPaths = paths
    }

    fun updateBrushSize(size: Float) {
        brushSize = size
    }

    fun updateEraserMode(eraser: Boolean) {
        isEraserMode = eraser
    }
}
