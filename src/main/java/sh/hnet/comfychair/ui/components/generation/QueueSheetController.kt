package sh.hnet.comfychair.ui.components.generation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-wide flag for whether the Queue sheet is shown.
 */
object QueueSheetController {
    /**
     * Snapshot state in a singleton, so readers anywhere recompose on change.
     */
    var visible: Boolean by mutableStateOf(false)
}
