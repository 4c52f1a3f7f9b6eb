package sh.hnet.comfychair.ui.screens

import sh.hnet.comfychair.ui.components.generation.SourcePickerState

/** Opens the source picker via [SourcePickerState.open]. */
private class OpenSourcePickerAction(
    private val receiver: SourcePickerState,
) : () -> Unit {
    /**
     * Each call opens the picker held at construction; no arguments are taken.
     */
    override fun invoke() {
        receiver.open()
    }
}
