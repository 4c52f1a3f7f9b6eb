/*
 * Serves as a Compose DisposableEffect cleanup that detaches the observer from the owner's
 * lifecycle, so it gets no events after disposal.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ImageToVideoObserverDisposable(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
