/*
 * Ends a Compose disposable effect by calling SharedVideoPlayer.unregisterConsumer.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.runtime.DisposableEffectResult

class SharedVideoPlayerDisposable : DisposableEffectResult {
    override fun dispose() {
        SharedVideoPlayer.unregisterConsumer()
    }
}
