/*
 * Serves as the cleanup of a Compose DisposableEffect, shutting down whichever client the shared
 * state holds at disposal; a null value is skipped.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import sh.hnet.comfychair.ComfyUIClient

class ClientShutdownDisposable(private val clientState: MutableState<ComfyUIClient?>) : DisposableEffectResult {
    override fun dispose() {
        clientState.value?.shutdown()
    }
}
