package sh.hnet.comfychair.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import sh.hnet.comfychair.util.GenerationOutput

/**
 * Flow `map` from UI state to (generationOutputs, currentResultIndex) pairs,
 * delegating each element to [MappingCollector].
 */
internal class MappingFlow(
    private val upstream: Flow<ImageToImageUiState>,
) : Flow<Pair<List<GenerationOutput>, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<List<GenerationOutput>, Int>>) {
        // A new MappingCollector wraps each collector, so every collection runs the upstream
        // again; nothing is shared.
        upstream.collect(MappingCollector(collector))
    }
}
