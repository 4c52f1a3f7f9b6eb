/*
 * Flow collector that copies each emitted positive value into rowStep, ignoring null, zero and
 * negative values so the last valid step stays.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

private class RowStepCollector(
    private val rowStep: MutableIntState,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        if (value != null && value > 0) rowStep.intValue = value
    }
}
