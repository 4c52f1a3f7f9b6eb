package sh.hnet.comfychair.ui.screens

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects query changes and forwards them to the current query callback,
 * reading through a [State] so the latest callback is used.
 */
private class WorkflowListCollector(
    private val currentOnQuery: State<(String) -> Unit>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The callback is read from the State on every emit, so a collector built earlier still
        // calls the most recent callback.
        currentOnQuery.value.invoke(value)
    }
}
