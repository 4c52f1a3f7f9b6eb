package sh.hnet.comfychair.ui.components.generation

import android.graphics.Bitmap

/**
 * Shared "image slot" wiring: the current image, its description and the
 * pick / clear callbacks.
 */
class ReferenceSlot(
    val image: Bitmap?,
    val description: String,
    val onPick: () -> Unit,
    val onClear: () -> Unit,
)
