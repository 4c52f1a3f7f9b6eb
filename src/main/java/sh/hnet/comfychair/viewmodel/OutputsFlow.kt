/*
 * Exposes a flow that turns each UI state from source into its outputs list paired with the
 * current result index.
 */
package sh.hnet.comfychair.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import sh.hnet.comfychair.util.GenerationOutput

/** Derives the (outputs, currentIndex) pair from the UI state. */
internal class OutputsFlow(
    private val source: Flow<TextToImageUiState>
) : Flow<Pair<List<GenerationOutput>, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<List<GenerationOutput>, Int>>) {
        // Each upstream state passes through OutputsMappingCollector before reaching collector.
        source.collect(OutputsMappingCollector(collector))
    }
}
