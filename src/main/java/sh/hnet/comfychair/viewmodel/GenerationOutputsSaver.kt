/*
 * Receives (outputs, index) pairs as a flow collector and passes each to MediaStateHolder with the
 * view model's application context, so every pair a collected flow emits is saved in order.
 */
package sh.hnet.comfychair.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import sh.hnet.comfychair.cache.MediaStateHolder
import sh.hnet.comfychair.util.GenerationOutput

/**
 * Persists each emitted GenerationOutputs list and current result index
 * under the image-to-image key.
 */
internal class GenerationOutputsSaver(
    private val viewModel: ImageToImageViewModel,
) : FlowCollector<Pair<List<GenerationOutput>, Int>> {
    override suspend fun emit(value: Pair<List<GenerationOutput>, Int>) {
        val (generationOutputs, index) = value
        // Each call passes the whole received list, not only changed entries.
        MediaStateHolder.saveGenerationOutputs(
            viewModel.applicationContext,
            "IMAGE_TO_IMAGE",
            generationOutputs,
            index,
        )
    }
}
