/*
 * Passes each emitted index to whatever callback the State holds at emit time, not at
 * construction.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

private class ResultsPreviewFlowCollector(
    private val currentOnIndexChange: State<(Int) -> Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) = currentOnIndexChange.value(value)
}
