/*
 * Renders one gallery grid cell as a GalleryTile, deriving the selected and loading flags from the
 * captured item list, job set and live uiState. A tap toggles selection while selection mode is
 * on; otherwise it finds the item in the current state list and opens the media viewer there. A
 * long press always toggles selection.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import sh.hnet.comfychair.ui.components.MediaViewerOpener
import sh.hnet.comfychair.viewmodel.GalleryItem
import sh.hnet.comfychair.viewmodel.GalleryUiState
import sh.hnet.comfychair.viewmodel.GalleryViewModel

/**
 * Lambda that renders one item in the gallery LazyVerticalGrid through
 * [GalleryTile], wiring the per-item selection / click / toggle closures
 * against the collected gallery state.
 */
internal class GalleryGridItemContent(
    private val items: List<GalleryItem>,
    private val selectedJobs: Set<String>,
    private val isOfflineMode: Boolean,
    private val uiState: State<GalleryUiState>,
    private val galleryViewModel: GalleryViewModel,
    private val mediaViewer: MediaViewerOpener,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The grid's item count must not exceed items.size, or this lookup throws.
        val item = items[index]
        // Selection keys join promptId and filename with an underscore, so promptId "p1" and file
        // "a.png" give "p1_a.png".
        val isSelected = uiState.value.selectedItems.contains("${item.promptId}_${item.filename}")
        GalleryTile(
            item = item,
            isSelectionMode = uiState.value.isSelectionMode,
            isSelected = isSelected,
            // Items of a selected job that are not selected themselves
            isLoading = !isSelected && item.promptId in selectedJobs,
            isOffline = isOfflineMode,
            onClick = {
                if (uiState.value.isSelectionMode) {
                    galleryViewModel.toggleSelection(item)
                } else {
                    // The viewer is indexed against the current state list, so the position is
                    // matched by promptId and filename rather than taken from the grid index.
                    val itemIndex = uiState.value.items.indexOfFirst {
                        it.promptId == item.promptId && it.filename == item.filename
                    }
                    // indexOfFirst yields -1 when the item is no longer in state, and then nothing
                    // opens.
                    if (itemIndex >= 0) launchMediaViewer(mediaViewer, uiState, itemIndex)
                }
            },
            onLongClick = { galleryViewModel.toggleSelection(item) },
        )
    }
}
