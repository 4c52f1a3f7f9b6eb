package sh.hnet.comfychair.ui.screens

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.SeekableTransitionState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Seeks the wizard's transition towards the previous page as the
 * predictive-back gesture's progress streams in.
 */
private class BackProgressCollector(
    private val transitionState: SeekableTransitionState<WizardPage>,
    private val previous: WizardPage,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        // Progress runs from 0 to 1; at 0.4 the transition sits 40% of the way to previous.
        transitionState.seekTo(value.progress, targetState = previous)
    }
}
