package sh.hnet.comfychair.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import sh.hnet.comfychair.util.GenerationOutput

/** Maps upstream UI state to the (outputs, index) pair passed to [downstream]. */
internal class OutputsMappingCollector(
    private val downstream: FlowCollector<Pair<List<GenerationOutput>, Int>>
) : FlowCollector<TextToImageUiState> {
    override suspend fun emit(value: TextToImageUiState) {
        // Every state emission is forwarded, even when outputs and index are unchanged.
        downstream.emit(value.generationOutputs to value.currentResultIndex)
    }
}
