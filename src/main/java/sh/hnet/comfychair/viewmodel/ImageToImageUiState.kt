/*
 * Holds the immutable state of the image-to-image screen, where separate generation parameters and
 * workflow lists are kept for the editing and inpainting modes. The mode field selects which set
 * is active, both for the shared generation-state interface and for the workflow list.
 */
package sh.hnet.comfychair.viewmodel

import android.graphics.Bitmap
import sh.hnet.comfychair.ui.components.config.CommonGenerationState
import sh.hnet.comfychair.util.GenerationOutput
import sh.hnet.comfychair.viewmodel.base.GenerationParams

/**
 * The delegate is chosen once, when an instance is built, so common-state reads follow the mode
 * given at construction. Switching mode through copy builds a new instance that delegates to the
 * other parameter set, and both sets keep their values across switches.
 */
data class ImageToImageUiState(
    // Mode Management
    val mode: ImageToImageMode = ImageToImageMode.EDITING,

    val inpaintingParams: GenerationParams = GenerationParams(),
    val editingParams: GenerationParams = editingDefaults,

    // UI Navigation
    val viewMode: ImageToImageViewMode = ImageToImageViewMode.SOURCE,

    // Images
    val sourceImage: Bitmap? = null ,
    val sourceServer: ServerSource? = null,
    val reference1Server: ServerSource? = null,
    val reference2Server: ServerSource? = null,
    val previewImage: Bitmap? = null ,

    // Mask paths
    val maskPaths: List<MaskPathData> = emptyList(),

    // UI state
    val brushSize: Float = 50f,
    val isEraserMode: Boolean = false,

    val generationOutputs: List<GenerationOutput> = emptyList(),

    val currentResultIndex: Int = 0,

    val previewImageFilename: String? = null,
    val previewImageSubfolder: String? = null,
    val previewImageType: String? = null,
    val availableWorkflows: List<WorkflowItem> = emptyList(), // Inpaint Workflows
    val editingWorkflows: List<WorkflowItem> = emptyList(),   // Edit Workflows

    val referenceImage1: Bitmap? = null,
    val referenceImage2: Bitmap? = null,

    val isUploading: Boolean = false,
    val isFetching: Boolean = false
) : CommonGenerationState by (if (mode == ImageToImageMode.EDITING) editingParams else inpaintingParams) {

    /**
     * Helper to get the workflow list relevant to the currently selected mode.
     */
    fun getCurrentModeWorkflows(): List<WorkflowItem> {
        // Uses the same mode test as the delegation, so every mode other than EDITING gets the
        // inpainting list.
        return if (mode == ImageToImageMode.EDITING) editingWorkflows else availableWorkflows
    }
}
