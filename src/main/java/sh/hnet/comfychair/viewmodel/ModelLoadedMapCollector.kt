package sh.hnet.comfychair.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import sh.hnet.comfychair.connection.ModelCache

/**
 * Map collector that extracts [ModelCache] emissions and forwards their `isLoaded` flag
 * to the downstream [FlowCollector].
 */
internal class ModelLoadedMapCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<ModelCache> {
    /**
     * Every cache emission is forwarded, repeats of the same flag included; nothing is
     * deduplicated here.
     */
    override suspend fun emit(value: ModelCache) {
        collector.emit(value.isLoaded)
    }
}
