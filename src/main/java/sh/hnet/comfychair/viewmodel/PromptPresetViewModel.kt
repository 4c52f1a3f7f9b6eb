/*
 * Keeps the prompt presets of one generation screen in a single UI state flow and sends one-off
 * actions to the screen through a buffered event flow. After initialize opens the storage for a
 * screen type, every signal on the storage's change flow runs reload. Reload rereads the screen's
 * presets and rebuilds the favourites, the filtered and sorted library list and the tag counts
 * from the current search and filters. The filter actions update the state and call reload
 * themselves. Actions that write presets only save or delete through the storage and do not call
 * reload, so the state follows the storage through the collector started in initialize.
 */
package sh.hnet.comfychair.viewmodel

import android.content.Context
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import sh.hnet.comfychair.R
import sh.hnet.comfychair.model.PromptPreset
import sh.hnet.comfychair.model.ScreenType
import sh.hnet.comfychair.storage.PromptPresetStorage

/** The prompt library of one screen: its favourites, the library dialog and the save/edit dialog. */
data class PromptPresetUiState(
    val favorites: List<PromptPreset> = emptyList(),
    /** The preset last applied, while the prompt still holds its text. */
    val activePresetId: String? = null,
    val showLibrary: Boolean = false,
    /** The presets the library shows: the screen's presets that pass the search and filters. */
    val presets: List<PromptPreset> = emptyList(),
    val totalCount: Int = 0,
    val availableTags: Set<String> = emptySet(),
    val tagCounts: Map<String, Int> = emptyMap(),
    val searchQuery: String = "",
    val selectedTags: Set<String> = emptySet(),
    val filterFavoritesOnly: Boolean = false,
    val showPresetDialog: Boolean = false,
    /** The preset the dialog edits; null when it saves a new one from [dialogPrompt]. */
    val editingPreset: PromptPreset? = null,
    val dialogPrompt: String = "",
)

/** What the screen does on behalf of the prompt library. */
sealed class PromptPresetEvent {
    /**
     * Carries the selected preset's prompt text; onPresetSelected sends it after marking that
     * preset active.
     */
    data class PresetApplied(val prompt: String) : PromptPresetEvent()
    data class ShowToast(@param:StringRes val messageResId: Int) : PromptPresetEvent()
    /**
     * Sent by toggleFavorite instead of saving when one more favourite would pass MAX_FAVORITES.
     */
    data object MaxFavoritesReached : PromptPresetEvent()
    /**
     * Sent by resetPrompt after the active preset has been cleared.
     */
    data object ResetPrompt : PromptPresetEvent()
}

/** The prompt presets of one generation screen, stored in [PromptPresetStorage]. */
class PromptPresetViewModel : ViewModel() {

    /**
     * Null until initialize, which also uses it as its once-only guard; while it is null, reads
     * give an empty list or false and writes do nothing.
     */
    private var storage: PromptPresetStorage? = null
    /**
     * Set once by initialize; the default only applies before that call.
     */
    private var screenType = ScreenType.TEXT_TO_IMAGE

    private val _uiState = MutableStateFlow(PromptPresetUiState())
    val uiState: StateFlow<PromptPresetUiState> = _uiState.asStateFlow()

    /**
     * The buffer of 8 lets emit use the non-suspending tryEmit. With a collector, up to 8 pending
     * events are held; with none, an event is dropped because nothing is replayed.
     */
    private val _events = MutableSharedFlow<PromptPresetEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<PromptPresetEvent> = _events.asSharedFlow()

    /** Opens the presets of [screenType]; later calls are ignored. */
    fun initialize(context: Context, screenType: ScreenType) {
        // A second call keeps the first storage and screen type and starts no second collector.
        if (storage != null) return
        // The application context is stored, so the storage does not hold on to the calling
        // activity or screen.
        storage = PromptPresetStorage(context.applicationContext)
        this.screenType = screenType
        // The collector runs until viewModelScope ends; changes belongs to the storage's
        // companion, so a write made through any storage instance also triggers this reload.
        viewModelScope.launch { PromptPresetStorage.changes.collect { reload() } }
    }

    private fun presets(): List<PromptPreset> = storage?.getPresetsForScreen(screenType).orEmpty()

    private fun preset(id: String): PromptPreset? = presets().firstOrNull { it.id == id }

    private fun reload() {
        val all = presets()
        // Counted over all of the screen's presets, not the filtered list; e.g. tags [a, b] and
        // [a] give {a=2, b=1}.
        val tagCounts = all.flatMap { it.tags }.groupingBy { it }.eachCount()
        _uiState.update { state ->
            val query = state.searchQuery.trim()
            // The active id is dropped once its preset is gone. A preset is listed when the
            // trimmed query is empty or found case-insensitively in its name or prompt, when it
            // holds every selected tag (an empty set passes all), and when it is a favourite, if
            // that filter is on.
            state.copy(
                favorites = all.filter { it.isFavorite },
                activePresetId = state.activePresetId?.takeIf { id -> all.any { it.id == id } },
                presets = all.filter { preset ->
                    (query.isEmpty() || preset.name.contains(query, true) || preset.prompt.contains(query, true)) &&
                        preset.tags.containsAll(state.selectedTags) &&
                        (!state.filterFavoritesOnly || preset.isFavorite)
                }.sortedBy { it.name.lowercase() },
                totalCount = all.size,
                availableTags = tagCounts.keys,
                tagCounts = tagCounts,
            )
        }
    }

    private fun emit(event: PromptPresetEvent) {
        // The result of tryEmit is ignored, so an event that finds the buffer full is lost.
        _events.tryEmit(event)
    }

    // --- Composer ---

    fun onPresetSelected(id: String) {
        // An id that is not among this screen's presets is ignored, with no event.
        val preset = preset(id) ?: return
        _uiState.update { it.copy(activePresetId = id) }
        emit(PromptPresetEvent.PresetApplied(preset.prompt))
    }

    /** The prompt was edited by hand, so it no longer holds the applied preset. */
    fun clearActivePreset() {
        _uiState.update { it.copy(activePresetId = null) }
    }

    fun resetPrompt() {
        // The active id is cleared before the screen gets ResetPrompt.
        clearActivePreset()
        emit(PromptPresetEvent.ResetPrompt)
    }

    // --- Save / edit dialog ---

    fun showSaveDialog(prompt: String) {
        // A null editingPreset makes savePreset create a new preset; dialogPrompt seeds the dialog
        // with the current prompt.
        _uiState.update { it.copy(showPresetDialog = true, editingPreset = null, dialogPrompt = prompt) }
    }

    fun editPreset(id: String) {
        val preset = preset(id) ?: return
        // dialogPrompt is left as it was, since the edited preset carries its own prompt.
        _uiState.update { it.copy(showPresetDialog = true, editingPreset = preset) }
    }

    fun dismissPresetDialog() {
        _uiState.update { it.copy(showPresetDialog = false, editingPreset = null) }
    }

    /**
     * False while the storage is not open.
     */
    fun isNameTaken(name: String, excludeId: String?): Boolean =
        storage?.isNameTaken(name, screenType, excludeId) == true

    /** Saves the dialog's preset: the edited one, or a new one of this screen. */
    fun savePreset(name: String, prompt: String, tags: List<String>) {
        val store = storage ?: return
        // Read before the dialog is dismissed, because dismissPresetDialog clears it.
        val editing = _uiState.value.editingPreset
        // A copy keeps the edited preset's id, favourite flag and screen type; a new preset gets a
        // fresh id and this screen's type.
        store.save(
            editing?.copy(name = name, prompt = prompt, tags = tags)
                ?: PromptPreset(PromptPresetStorage.newId(), name, prompt, tags, screenType = screenType)
        )
        dismissPresetDialog()
        emit(PromptPresetEvent.ShowToast(R.string.msg_prompt_preset_saved))
    }

    // --- Library ---

    fun showLibrary() {
        _uiState.update { it.copy(showLibrary = true) }
    }

    fun hideLibrary() {
        _uiState.update { it.copy(showLibrary = false) }
    }

    fun onSearchQueryChange(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
        reload()
    }

    fun onTagToggle(tag: String) {
        _uiState.update { it.copy(selectedTags = if (tag in it.selectedTags) it.selectedTags - tag else it.selectedTags + tag) }
        reload()
    }

    fun onToggleFavoritesFilter() {
        _uiState.update { it.copy(filterFavoritesOnly = !it.filterFavoritesOnly) }
        reload()
    }

    fun onClearFilters() {
        _uiState.update { it.copy(selectedTags = emptySet(), filterFavoritesOnly = false) }
        reload()
    }

    fun toggleFavorite(id: String) {
        val preset = preset(id) ?: return
        // Only adding a favourite is limited, so unfavouriting always goes through; the count
        // comes from the last reload.
        if (!preset.isFavorite && _uiState.value.favorites.size >= MAX_FAVORITES) {
            emit(PromptPresetEvent.MaxFavoritesReached)
            return
        }
        // The favourites list in the state changes through the change collector, not here.
        storage?.save(preset.copy(isFavorite = !preset.isFavorite))
    }

    /** Saves a copy under the first free name "name 2", "name 3" ... */
    fun duplicatePreset(id: String) {
        val preset = preset(id) ?: return
        // Counts up from 2: for "Portrait" with "Portrait 2" taken, the copy is named "Portrait
        // 3".
        val name = generateSequence(2) { it + 1 }.map { "${preset.name} $it" }.first { !isNameTaken(it, null) }
        // The copy gets a new id and starts as a non-favourite, so duplicating never adds to the
        // favourites limit.
        storage?.save(preset.copy(id = PromptPresetStorage.newId(), name = name, isFavorite = false))
        emit(PromptPresetEvent.ShowToast(R.string.msg_prompt_preset_duplicated))
    }

    fun deletePreset(id: String) {
        // If the deleted preset was the active one, the next reload clears activePresetId.
        storage?.delete(id)
        emit(PromptPresetEvent.ShowToast(R.string.msg_prompt_preset_deleted))
    }

    private companion object {
        /** As many favourites as the composer's preset menu lists. */
        const val MAX_FAVORITES = 10
    }
}
