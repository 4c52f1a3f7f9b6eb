/*
 * Animates the pager to the page just before the given target, so target 3 goes to page 2.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousPage(
    pagerState: PagerState,
    targetPage: Int
) {
    val previousPage = targetPage - 1
    pagerState.animateScrollToPage(previousPage)
}
