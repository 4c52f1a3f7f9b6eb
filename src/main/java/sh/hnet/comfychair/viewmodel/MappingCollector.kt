package sh.hnet.comfychair.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import sh.hnet.comfychair.util.GenerationOutput

/**
 * Collector that maps each upstream [ImageToImageUiState] snapshot down to a
 * (generationOutputs, currentResultIndex) pair.
 */
internal class MappingCollector(
    private val downstream: FlowCollector<Pair<List<GenerationOutput>, Int>>,
) : FlowCollector<ImageToImageUiState> {
    override suspend fun emit(value: ImageToImageUiState) {
        // Every upstream snapshot emits a pair, even when only unrelated fields changed and the
        // pair repeats.
        downstream.emit(value.generationOutputs to value.currentResultIndex)
    }
}
