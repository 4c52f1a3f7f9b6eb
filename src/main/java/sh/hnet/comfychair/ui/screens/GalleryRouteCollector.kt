package sh.hnet.comfychair.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarScrollBehavior
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import sh.hnet.comfychair.navigation.MainRoute
import sh.hnet.comfychair.ui.navigation.expandAnimated

/**
 * Collector fired when the gallery route is emitted:
 * `animateScrollToItem` returns the grid to the top and `expandAnimated`
 * reveals the collapsed top bar, launched concurrently.
 */
internal class GalleryRouteCollector @OptIn(ExperimentalMaterial3Api::class) constructor(
    private val gridState: LazyGridState,
    private val scrollBehavior: TopAppBarScrollBehavior,
) : FlowCollector<MainRoute> {
    @OptIn(ExperimentalMaterial3Api::class)
    override suspend fun emit(value: MainRoute) {
        // Routes other than Gallery are ignored, so scroll and top bar stay as they are.
        if (value != MainRoute.Gallery) return
        // coroutineScope waits for both children, so emit returns only after the scroll and the
        // bar expansion both finish. They run side by side.
        coroutineScope {
            launch { gridState.animateScrollToItem(0) }
            launch { scrollBehavior.expandAnimated() }
        }
    }
}
