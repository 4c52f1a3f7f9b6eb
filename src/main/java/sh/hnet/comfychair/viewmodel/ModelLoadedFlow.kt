package sh.hnet.comfychair.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import sh.hnet.comfychair.connection.ModelCache

/**
 * Flow that maps [ModelCache] emissions to their `isLoaded` boolean.
 */
internal class ModelLoadedFlow(
    private val upstream: Flow<ModelCache>,
) : Flow<Boolean> {
    /**
     * Each collect starts a new collection of upstream; this flow holds no state of its own.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ModelLoadedMapCollector(collector))
    }
}
