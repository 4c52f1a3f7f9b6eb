/*
 * Renders a full-screen prompt library where the caller owns all filter state (query, selected
 * tags, favourites flag) and passes in the presets already filtered. The dialog only reports user
 * intent back through callbacks. The search text lives in a local text field state seeded from
 * searchQuery and is streamed back to the caller. Tag chips are ordered by how often each tag is
 * used. Each row opens an edit, duplicate and delete menu on long press, and deletion waits for a
 * confirmation dialog tracked in local state. The body switches between a no-results state, an
 * empty-library state and the list.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BookmarkAdd
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.FilterAltOff
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuGroup
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenuPopup
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.ListItemShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import sh.hnet.comfychair.R
import sh.hnet.comfychair.model.PromptPreset
import sh.hnet.comfychair.ui.components.dialogs.ConfirmDialog
import sh.hnet.comfychair.ui.components.shared.NoOverscrollContainer
import sh.hnet.comfychair.ui.components.shared.SearchCountLine
import sh.hnet.comfychair.ui.components.shared.SearchEmptyState
import sh.hnet.comfychair.ui.components.shared.SearchField
import sh.hnet.comfychair.ui.components.shared.SearchFilter
import sh.hnet.comfychair.ui.components.shared.SearchFilterChips
import sh.hnet.comfychair.ui.components.shared.highlighted

/**
 * Full-screen dialog for browsing and selecting prompt presets, with a search field,
 * favourite and tag filter chips and a grouped list of [SegmentedListItem]s.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun PromptLibraryDialog(
    presets: List<PromptPreset>,
    availableTags: Set<String>,
    searchQuery: String,
    selectedTags: Set<String>,
    filterFavoritesOnly: Boolean,
    onSearchQueryChange: (String) -> Unit,
    onTagToggle: (String) -> Unit,
    onToggleFavoritesFilter: () -> Unit,
    onPresetSelected: (String) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onEditPreset: (String) -> Unit,
    onDuplicatePreset: (String) -> Unit,
    onDeletePreset: (String) -> Unit,
    onDismiss: () -> Unit,
    onClearFilters: () -> Unit,
    /** Unfiltered preset count (search-field hint). */
    totalCount: Int,
    /** Tag -> preset count map, for frequency-sorted tag chips. */
    tagCounts: Map<String, Int>,
    onSaveCurrent: (() -> Unit)? = null
) {
    // Non-null means the delete confirmation is showing for that preset. A row's delete menu item
    // sets it, and both confirm and dismiss set it back to null, so no preset is deleted without
    // confirmation.
    var presetToDelete by remember { mutableStateOf<PromptPreset?>(null) }

    // Counts only chip filters, not the search text. It decides whether the no-results state
    // offers a body text and a clear-filters action.
    val activeFilters = selectedTags.isNotEmpty() || filterFavoritesOnly
    // A query made only of spaces counts as inactive, so it neither shows the count line nor
    // triggers the no-results state.
    val anyActive = searchQuery.isNotBlank() || activeFilters

    // searchQuery only seeds the field when the state is first remembered; later values of
    // searchQuery are not written into it by this code.
    val search = rememberTextFieldState(searchQuery)
    // Lets the long-running collector below always call the newest callback without restarting the
    // effect when the caller passes a new lambda.
    val currentOnQuery by rememberUpdatedState(onSearchQueryChange)
    // Push edits of the search field back to the caller.
    LaunchedEffect(search) {
        // snapshotFlow emits the current text once at start, then again only when the text changes
        // to a different value. The caller therefore also receives the seeded value when the
        // dialog opens.
        snapshotFlow { search.text.toString() }.collect { currentOnQuery(it) }
    }

    // Captured here because moreLabel is a plain (non-composable) lambda and cannot call
    // stringResource.
    val resources = LocalResources.current
    val favouritesLabel = stringResource(R.string.prompt_library_filter_favorites)
    // Rebuilt on every composition: the favourites chip always comes first, followed by one chip
    // per available tag.
    val filters = buildList {
        add(
            SearchFilter(
                key = "favourites",
                label = favouritesLabel,
                selected = filterFavoritesOnly,
                onToggle = onToggleFavoritesFilter,
                leading = { Icon(Icons.Rounded.Star, contentDescription = null) }
            )
        )
        // Sorts by usage count descending, then by lowercase name; tags missing from tagCounts
        // count as 0. Example: art=5, cat=3, Dog=3 gives art, cat, Dog, because "cat" sorts before
        // "dog" once lowercased.
        availableTags
            .sortedWith(
                compareByDescending<String> { tagCounts[it] ?: 0 }
                    .thenBy { it.lowercase() }
            )
            .forEach { tag ->
                add(
                    SearchFilter(
                        key = "tag_$tag",
                        label = tag,
                        selected = tag in selectedTags,
                        onToggle = remember(onTagToggle, tag) { { onTagToggle(tag) } }
                    )
                )
            }
    }

    // usePlatformDefaultWidth = false lets the surface fill the screen width.
    // decorFitsSystemWindows = false draws edge to edge, which is why the column pads itself with
    // insets.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            // safeDrawing padding keeps the content clear of the system bars, display cutouts and
            // the on-screen keyboard while the surface colour still fills behind them.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
            ) {
                // Top bar with close button and title
                Row(
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The close button and the system dismiss request both call onDismiss, so
                    // closing never selects a preset.
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Rounded.Close, contentDescription = stringResource(R.string.content_description_close))
                    }
                    Text(
                        text = stringResource(R.string.title_prompt_library),
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.padding(start = 8.dp)
                    )
                }

                // totalCount is used both to pick the plural form and as the format argument, so
                // the hint shows the unfiltered size even while filtering.
                SearchField(
                    state = search,
                    placeholder = pluralStringResource(
                        R.plurals.prompts_search_hint, totalCount, totalCount
                    ),
                    modifier = Modifier.padding(horizontal = 16.dp)
                )

                // moreLabel formats whatever number SearchFilterChips passes it.
                // remember(resources) keeps the same lambda instance across recompositions until
                // the resources change.
                SearchFilterChips(
                    filters = filters,
                    moreLabel = remember(resources) {
                        { n -> resources.getString(R.string.prompts_more_tags, n) }
                    },
                    modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp)
                )

                // Shown only while searching or filtering, and it counts presets, the filtered
                // list, not totalCount.
                if (anyActive) {
                    SearchCountLine(
                        text = stringResource(R.string.prompts_count, presets.size),
                        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp)
                    )
                }

                // Body: empty states or grouped SegmentedListItems.
                if (presets.isEmpty() && anyActive) {
                    // A non-blank query produces a title containing the trimmed query; with chip
                    // filters only, a generic no-match title is used. Body and clear-filters
                    // action appear only when chip filters are active, since a text-only search
                    // has no chips to clear.
                    SearchEmptyState(
                        title = if (searchQuery.isNotBlank())
                            stringResource(R.string.prompts_none_title, searchQuery.trim())
                        else stringResource(R.string.msg_prompt_library_no_match),
                        body = if (activeFilters) stringResource(R.string.prompts_none_body) else null,
                        actionLabel = if (activeFilters) stringResource(R.string.prompts_search_all) else null,
                        onAction = onClearFilters,
                        actionIcon = Icons.Rounded.FilterAltOff
                    )
                } else if (presets.isEmpty()) {
                    // Reached only when nothing is active and the list is empty, i.e. the library
                    // itself is empty. weight(1f) gives the empty state the remaining height so it
                    // can centre itself.
                    LibraryEmptyState(
                        filtering = false,
                        onSaveCurrent = onSaveCurrent,
                        modifier = Modifier.weight(1f)
                    )
                } else {
                    // weight(1f) gives the list all height left below the header rows so it
                    // scrolls inside the dialog.
                    NoOverscrollContainer(Modifier.weight(1f)) {
                        LazyColumn(
                            contentPadding = PaddingValues(
                                start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp
                            ),
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // Keys rows by preset id so per-row state such as an open menu follows
                            // its preset when the list changes; LazyColumn requires these ids to
                            // be unique. Each row's shape depends on its index within
                            // presets.size, so the rows read as one segmented group.
                            itemsIndexed(presets, key = { _, p -> p.id }) { index, preset ->
                                val shapes = ListItemDefaults.segmentedShapes(index, presets.size)
                                // onUse reports the selection and then closes the dialog. The
                                // delete action only records the preset so the confirmation dialog
                                // appears; onDeletePreset runs from that dialog.
                                PresetRow(
                                    preset = preset,
                                    highlight = searchQuery,
                                    shapes = shapes,
                                    onUse = { onPresetSelected(preset.id); onDismiss() },
                                    onToggleFavorite = { onToggleFavorite(preset.id) },
                                    onEdit = { onEditPreset(preset.id) },
                                    onDuplicate = { onDuplicatePreset(preset.id) },
                                    onDelete = { presetToDelete = preset }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Delete confirmation dialog.
    presetToDelete?.let { preset ->
        ConfirmDialog(
            title = stringResource(R.string.title_delete_named, preset.name),
            message = stringResource(R.string.msg_delete_prompt),
            confirmText = stringResource(R.string.button_delete),
            onConfirm = remember(preset, onDeletePreset) { { onDeletePreset(preset.id); presetToDelete = null } },
            onDismiss = remember { { presetToDelete = null } },
            icon = Icons.Rounded.Delete,
            isDestructive = true
        )
    }
}

/**
 * Centred empty-state block with an icon, a message and an optional save button. filtering
 * switches to the search-off icon and the no-match message, and suppresses the button.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun LibraryEmptyState(
    filtering: Boolean,
    onSaveCurrent: (() -> Unit)?,
    modifier: Modifier
) {
    // The caller's modifier carries the weight, so Arrangement.Center centres the block vertically
    // within the space left under the header.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = if (filtering) Icons.Rounded.SearchOff else Icons.Rounded.BookmarkBorder,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(
                if (filtering) R.string.msg_prompt_library_no_match
                else R.string.msg_prompt_library_empty
            ),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The save button appears only for a truly empty library and only when the caller supplied
        // onSaveCurrent.
        if (!filtering && onSaveCurrent != null) {
            Spacer(Modifier.height(16.dp))
            // Calls onSaveCurrent directly; this code does not dismiss the dialog afterwards.
            FilledTonalButton(onClick = onSaveCurrent, shapes = ButtonDefaults.shapes()) {
                Icon(
                    Icons.Rounded.BookmarkAdd,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.size(8.dp))
                Text(stringResource(R.string.button_save_current_prompt))
            }
        }
    }
}

/** One prompt preset in the grouped list: star toggle, label and truncated prompt; long press opens the actions menu. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun PresetRow(
    preset: PromptPreset,
    highlight: String,
    shapes: ListItemShapes,
    onUse: () -> Unit,
    onToggleFavorite: () -> Unit,
    onEdit: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit
) {
    // Menu visibility is local to each row, so opening one row's menu leaves the other rows
    // unaffected.
    var menuOpen by remember { mutableStateOf(false) }
    val description = stringResource(R.string.button_more_options)
    // The Box lets the dropdown popup anchor to this row.
    Box {
        val colors = ListItemDefaults.segmentedColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer
        )
        // Tap uses the preset and long press opens the menu. onLongClickLabel names the long-press
        // action for accessibility services.
        SegmentedListItem(
            onClick = onUse,
            shapes = shapes,
            onLongClick = { menuOpen = true },
            onLongClickLabel = description,
            verticalAlignment = Alignment.CenterVertically,
            colors = colors,
            supportingContent = {
                Text(preset.prompt, maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            leadingContent = {
                IconButton(onClick = onToggleFavorite) {
                    // A filled star in the primary colour marks a favourite, and an outlined,
                    // muted star marks a non-favourite. Tapping toggles it through
                    // onToggleFavorite without using the preset.
                    Icon(
                        imageVector = if (preset.isFavorite) Icons.Rounded.Star else Icons.Rounded.StarOutline,
                        contentDescription = stringResource(R.string.prompt_preset_toggle_favorite),
                        tint = if (preset.isFavorite) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        ) {
            // Only the name gets search highlighting; the prompt text in supportingContent is
            // shown plain and cut to one line.
            Text(highlighted(preset.name, highlight), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The menu has two groups: edit and duplicate first, then delete on its own after a
        // spacer.
        DropdownMenuPopup(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // groupShape(0, 2) marks the first of two groups; itemShape(index, count) shapes each
            // item by its position within its group.
            DropdownMenuGroup(shapes = MenuDefaults.groupShape(0, 2)) {
                // Each item closes the menu before running its callback, so the popup is already
                // dismissed when the action runs.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.prompt_preset_edit)) },
                    leadingIcon = { Icon(Icons.Rounded.Edit, contentDescription = null) },
                    onClick = { menuOpen = false; onEdit() },
                    shape = MenuDefaults.itemShape(0, 2).shape,
                )
                // Second of the two items in the first group, so it gets itemShape(1, 2).
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.prompt_preset_duplicate)) },
                    leadingIcon = { Icon(Icons.Rounded.ContentCopy, contentDescription = null) },
                    onClick = { menuOpen = false; onDuplicate() },
                    shape = MenuDefaults.itemShape(1, 2).shape,
                )
            }
            // Uses the menu's standard gap so the destructive group stays visually apart.
            Spacer(Modifier.height(MenuDefaults.GroupSpacing))
            // Second of the two groups, holding only the delete item.
            DropdownMenuGroup(shapes = MenuDefaults.groupShape(1, 2)) {
                // The error colour tints both the label and the icon to flag the action as
                // destructive.
                val error = MaterialTheme.colorScheme.error
                // onDelete only asks the parent to confirm; nothing is removed until the user
                // confirms in the dialog.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.prompt_preset_delete), color = error) },
                    leadingIcon = { Icon(Icons.Rounded.Delete, contentDescription = null, tint = error) },
                    onClick = { menuOpen = false; onDelete() },
                    shape = MenuDefaults.itemShape(0, 1).shape,
                )
            }
        }
    }
}
