/*
 * Animates the pager straight to the given target page, with no offset.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToResultPage(
    pagerState: PagerState,
    targetPage: Int
) {
    pagerState.animateScrollToPage(targetPage)
}
