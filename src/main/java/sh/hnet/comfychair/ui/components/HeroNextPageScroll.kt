/*
 * Animates the pager to the page one past the given target, not past the current page.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(
    pagerState: PagerState,
    targetPage: Int
) {
    val nextPage = targetPage + 1
    pagerState.animateScrollToPage(nextPage)
}
