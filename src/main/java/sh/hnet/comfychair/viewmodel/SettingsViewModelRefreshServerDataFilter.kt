package sh.hnet.comfychair.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import sh.hnet.comfychair.connection.ModelCache

// Passes on only model caches that have finished loading.
internal class SettingsViewModelRefreshServerDataFilter(
    private val upstream: Flow<ModelCache>
) : Flow<ModelCache> {
    override suspend fun collect(collector: FlowCollector<ModelCache>) {
        // Loading caches are dropped, not buffered; collectors see only finished ones, in upstream
        // order.
        upstream.collect { if (!it.isLoading) collector.emit(it) }
    }
}
