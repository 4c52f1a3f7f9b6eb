package sh.hnet.comfychair.ui.components

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that invokes the latest [onQuery] callback (read through [currentOnQuery]) for every
 * emitted search query.
 */
private class PromptQueryCollector<T>(private val currentOnQuery: State<(String) -> Unit>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Reading the State on every emission lets a replaced callback take effect without
        // restarting collection.
        currentOnQuery.value.invoke(value)
    }
}
