/*
 * Applies the outcome of an image fetch to a TextToImageViewModel. It first clears the generating
 * flag, then either records the bitmap and all outputs and reports success through onComplete, or
 * reports failure.
 */
package sh.hnet.comfychair.viewmodel

import android.graphics.Bitmap
import kotlinx.coroutines.flow.update
import sh.hnet.comfychair.connection.ConnectionFailure
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.util.GenerationOutput

/** Applies the result of a generated image fetch to the UI state. */
internal class GeneratedImageUpdate(
    private val model: TextToImageViewModel,
    private val bitmap: Bitmap?,
    private val filename: String,
    private val subfolder: String,
    private val type: String,
    private val onComplete: (Boolean) -> Unit,
    private val failureType: ConnectionFailure,
    private val outputs: List<GenerationOutput>
) {
    fun update() {
        // Cleared before branching so the generating flag drops on both success and failure.
        model._uiState.update { it.copy(isGenerating = false) }

        if (bitmap != null) {
            // Set explicit filename/subfolder/type
            model.setCurrentImage(bitmap, filename, subfolder, type)

            // Store all outputs
            model._uiState.update {
                // Resetting the index to 0 selects the first of the new outputs.
                it.copy(generationOutputs = outputs, currentResultIndex = 0)
            }
            onComplete(true)
        } else {
            // Other failure types reach onComplete(false) without any alert.
            if (failureType == ConnectionFailure.STALLED) {
                // Alert only for STALLED
                model.getApplicationContext()?.let { ConnectionManager.showConnectionAlert(it, failureType) }
            }
            onComplete(false)
        }
    }
}
