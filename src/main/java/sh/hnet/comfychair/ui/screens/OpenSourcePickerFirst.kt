/*
 * Wraps the picker's open call as a no-argument function value for callbacks.
 */
package sh.hnet.comfychair.ui.screens

import sh.hnet.comfychair.ui.components.generation.SourcePickerState

// Opens the source picker.
private class OpenSourcePickerFirst(private val picker: SourcePickerState) : () -> Unit {
    override fun invoke() = picker.open()
}
