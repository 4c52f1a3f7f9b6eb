/*
 * Tracks whether a source sheet is open as Compose snapshot state, so composables reading it
 * recompose.
 */
package sh.hnet.comfychair.ui.components.generation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Open / closed state for the [SourceSheet].
 */
class SourcePickerState {
    var isOpen: Boolean by mutableStateOf(false)
        /**
         * Callers can change the flag only through open() and close().
         */
        private set

    fun open() { isOpen = true }
    fun close() { isOpen = false }
}
