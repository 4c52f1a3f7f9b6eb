/*
 * Suspends until the pager finishes animating to the page after currentPage.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.foundation.pager.PagerState

/** Animates forward one page. */
internal suspend fun scrollToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
