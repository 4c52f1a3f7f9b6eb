/*
 * Saves each emitted (outputs, index) pair to MediaStateHolder under the TEXT_TO_IMAGE key, using
 * the view model's application context.
 */
package sh.hnet.comfychair.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import sh.hnet.comfychair.cache.MediaStateHolder
import sh.hnet.comfychair.util.GenerationOutput

/** Persists generation outputs to MediaStateHolder. */
internal class SaveOutputsCollector(private val model: TextToImageViewModel) :
    FlowCollector<Pair<List<GenerationOutput>, Int>> {
    override suspend fun emit(value: Pair<List<GenerationOutput>, Int>) {
        // The index is saved together with the outputs, so the selection is stored with the list.
        val (outputs, currentIndex) = value
        MediaStateHolder.saveGenerationOutputs(
            model.applicationContext, "TEXT_TO_IMAGE", outputs, currentIndex
        )
    }
}
