/*
 * Makes the view model stop listening to the generation view model when the owning
 * DisposableEffect leaves composition or its keys change.
 */
package sh.hnet.comfychair.ui.components.generation

import androidx.compose.runtime.DisposableEffectResult

import sh.hnet.comfychair.viewmodel.GenerationViewModel
import sh.hnet.comfychair.viewmodel.base.BaseGenerationViewModel

/**
 * A [DisposableEffectResult] that calls `viewModel.stopListening(generationViewModel)`
 * when the `DisposableEffect` is disposed.
 */
public class StopListeningDisposable(
    private val viewModel: BaseGenerationViewModel<*>,
    private val generationViewModel: GenerationViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // It passes the same generation view model that was supplied at construction.
        viewModel.stopListening(generationViewModel)
    }
}
