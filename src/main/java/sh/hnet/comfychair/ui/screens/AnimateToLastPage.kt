package sh.hnet.comfychair.ui.screens

import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.runtime.MutableState

/** Animates the wizard's transition to the topmost page. */
private suspend fun animateToLastPage(
    transitionState: SeekableTransitionState<WizardPage>,
    pages: MutableState<List<WizardPage>>,
) {
    // last() throws on an empty list, so pages must always hold at least one page.
    transitionState.animateTo(pages.value.last())
}
