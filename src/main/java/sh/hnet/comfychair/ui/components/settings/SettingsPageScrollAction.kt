package sh.hnet.comfychair.ui.components.settings

import androidx.compose.foundation.ScrollState

/**
 * Scrolls the settings list smoothly back to the top.
 */
internal suspend fun scrollToTop(scrollState: ScrollState) {
    // Suspends until the animated scroll to offset 0 ends or is cancelled.
    scrollState.animateScrollTo(0)
}
