/*
 * Receives settled pager page indexes and, when one differs from the UI state's current index,
 * pushes it to the ViewModel and re-ranks cache priorities around it.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import sh.hnet.comfychair.cache.MediaCache
import sh.hnet.comfychair.cache.MediaCacheKey
import sh.hnet.comfychair.viewmodel.MediaViewerUiState
import sh.hnet.comfychair.viewmodel.MediaViewerViewModel

// Propagate pager settling to the ViewModel and re-prioritise the media cache.
internal class CurrentIndexCollector(
    private val viewModel: MediaViewerViewModel,
    private val uiState: State<MediaViewerUiState>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Equal indexes are ignored, so a re-emitted page that the state already shows triggers no
        // ViewModel or cache work.
        if (value != uiState.value.currentIndex) {
            viewModel.setCurrentIndex(value)
            MediaCache.updateNavigationPriorities(
                currentIndex = value,
                allItems = uiState.value.items.map { MediaCacheKey(it.promptId, it.filename) }
            )
        }
    }
}
