package sh.hnet.comfychair.ui.components.settings

import androidx.compose.material3.TopAppBarScrollBehavior
import sh.hnet.comfychair.ui.navigation.expandAnimated

/**
 * Expands the collapsing top bar smoothly.
 */
internal suspend fun expandTopBar(scrollBehavior: TopAppBarScrollBehavior) {
    // Suspending call that runs in, and is cancelled with, its caller's coroutine.
    scrollBehavior.expandAnimated()
}
