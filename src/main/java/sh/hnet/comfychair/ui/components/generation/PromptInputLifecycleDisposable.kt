package sh.hnet.comfychair.ui.components.generation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * A [DisposableEffectResult] that removes [observer] from [lifecycleOwner] when the
 * `DisposableEffect` is disposed.
 */
public class PromptInputLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Unregisters the observer on dispose so the lifecycle owner no longer holds or notifies
        // it.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
