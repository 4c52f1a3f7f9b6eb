/*
 * Mirrors two flags of the preset UI state into two separate dialogs, so both can be composed at
 * the same time. The library appears while showLibrary is set, and the save/edit dialog appears
 * while showPresetDialog is set. Every user action is forwarded to the view model by method
 * reference, and this composable holds no state of its own. The view model changes the state, and
 * the state flows back in as new flags and data on the next recomposition.
 */
package sh.hnet.comfychair.ui.components.generation

import androidx.compose.runtime.Composable
import sh.hnet.comfychair.ui.components.PromptLibraryDialog
import sh.hnet.comfychair.ui.components.PromptPresetDialog
import sh.hnet.comfychair.viewmodel.PromptPresetUiState
import sh.hnet.comfychair.viewmodel.PromptPresetViewModel

/**
 * The prompt library and the save/edit dialog of a screen, shown as [state] asks;
 * [currentPrompt] is what the library's "save current prompt" saves.
 */
@Composable
fun PromptPresetDialogs(
    viewModel: PromptPresetViewModel,
    state: PromptPresetUiState,
    currentPrompt: String,
) {
    if (state.showLibrary) {
        // When the prompt is blank (empty or only whitespace), onSaveCurrent is null rather than a
        // lambda that calls showSaveDialog with the prompt.
        PromptLibraryDialog(
            presets = state.presets,
            availableTags = state.availableTags,
            searchQuery = state.searchQuery,
            selectedTags = state.selectedTags,
            filterFavoritesOnly = state.filterFavoritesOnly,
            onSearchQueryChange = viewModel::onSearchQueryChange,
            onTagToggle = viewModel::onTagToggle,
            onToggleFavoritesFilter = viewModel::onToggleFavoritesFilter,
            onPresetSelected = viewModel::onPresetSelected,
            onToggleFavorite = viewModel::toggleFavorite,
            onEditPreset = viewModel::editPreset,
            onDuplicatePreset = viewModel::duplicatePreset,
            onDeletePreset = viewModel::deletePreset,
            onDismiss = viewModel::hideLibrary,
            onClearFilters = viewModel::onClearFilters,
            totalCount = state.totalCount,
            tagCounts = state.tagCounts,
            onSaveCurrent = if (currentPrompt.isNotBlank()) ({ viewModel.showSaveDialog(currentPrompt) }) else null,
        )
    }
    if (state.showPresetDialog) {
        // The prompt comes from state.dialogPrompt rather than currentPrompt, so the dialog shows
        // the text the view model stored in the state, not the screen's live prompt.
        PromptPresetDialog(
            preset = state.editingPreset,
            currentPrompt = state.dialogPrompt,
            existingTags = state.availableTags,
            isNameTaken = viewModel::isNameTaken,
            onDismiss = viewModel::dismissPresetDialog,
            onSave = viewModel::savePreset,
        )
    }
}
