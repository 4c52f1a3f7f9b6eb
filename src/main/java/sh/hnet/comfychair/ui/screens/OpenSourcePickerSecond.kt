/*
 * Gives the picker's open call the shape of a no-argument callback.
 */
package sh.hnet.comfychair.ui.screens

import sh.hnet.comfychair.ui.components.generation.SourcePickerState

// Opens the source picker.
private class OpenSourcePickerSecond(private val picker: SourcePickerState) : () -> Unit {
    override fun invoke() = picker.open()
}
