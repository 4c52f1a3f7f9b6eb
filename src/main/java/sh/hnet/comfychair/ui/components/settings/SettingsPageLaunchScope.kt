package sh.hnet.comfychair.ui.components.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.material3.TopAppBarScrollBehavior
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Scrolls to the top and expands the top bar concurrently. */
internal fun CoroutineScope.runSettingsPageActions(
    scrollState: ScrollState,
    scrollBehavior: TopAppBarScrollBehavior,
) {
    // Returns without waiting; the receiver scope decides when both jobs are awaited or cancelled.
    launch { scrollToTop(scrollState) }
    launch { expandTopBar(scrollBehavior) }
}
