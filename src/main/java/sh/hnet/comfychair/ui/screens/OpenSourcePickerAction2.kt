/*
 * Wraps a SourcePickerState as a no-argument callback that opens the picker.
 */
package sh.hnet.comfychair.ui.screens

import sh.hnet.comfychair.ui.components.generation.SourcePickerState

private class OpenSourcePickerAction2(
    private val receiver: SourcePickerState,
) : () -> Unit {
    override fun invoke() {
        receiver.open()
    }
}
