/*
 * Collects predictive back gesture events and stores each event's progress, from 0 to 1, in a
 * Compose float state for the UI to read.
 */
package sh.hnet.comfychair.ui.screens

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.flow.FlowCollector

internal class BackProgressCollector(
    private val backProgress: MutableFloatState,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        backProgress.floatValue = value.progress
    }
}
