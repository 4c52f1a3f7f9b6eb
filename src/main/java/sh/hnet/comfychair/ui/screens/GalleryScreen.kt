/*
 * Renders the gallery as a lazy grid of image and video thumbnails fed by GalleryViewModel's
 * uiState, with pull-to-refresh, a collapsing top bar and a multi-select mode driven by long-press
 * and tap. Selection, deletion, saving and sharing are forwarded to the view model. A confirmed
 * delete is followed by an undo snackbar that either restores or commits the pending deletion.
 * Scroll position and the item list feed MediaCache prefetching. MediaCache's active view is
 * switched to MEDIA_VIEWER while the viewer is opened and is switched back to GALLERY by the
 * lambda handed to openGallery.
 */
package sh.hnet.comfychair.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.SelectAll
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.HorizontalFloatingToolbar
import androidx.compose.material3.Icon
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import sh.hnet.comfychair.R
import sh.hnet.comfychair.cache.ActiveView
import sh.hnet.comfychair.cache.MediaCache
import sh.hnet.comfychair.navigation.MainRoute
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.ui.components.DurationBadge
import sh.hnet.comfychair.ui.components.LocalAppSnackbarHostState
import sh.hnet.comfychair.ui.components.LocalMediaViewer
import sh.hnet.comfychair.ui.components.dialogs.ConfirmDialog
import sh.hnet.comfychair.ui.components.mediaOrigin
import sh.hnet.comfychair.ui.components.mediaOriginKey
import sh.hnet.comfychair.ui.components.rememberLazyBitmap
import sh.hnet.comfychair.ui.components.shared.NoOverscrollContainer
import sh.hnet.comfychair.ui.components.shared.TooltipIconButton
import sh.hnet.comfychair.ui.navigation.LocalTabReselects
import sh.hnet.comfychair.viewmodel.ConnectionStatus
import sh.hnet.comfychair.viewmodel.GalleryEvent
import sh.hnet.comfychair.viewmodel.GalleryItem
import sh.hnet.comfychair.viewmodel.GalleryViewModel
import sh.hnet.comfychair.viewmodel.GenerationViewModel
import sh.hnet.comfychair.viewmodel.MediaViewerItem

/**
 * Gallery screen showing generated images and videos in a grid
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun GalleryScreen(
    generationViewModel: GenerationViewModel,
    galleryViewModel: GalleryViewModel,
    modifier: Modifier = Modifier,
) {
    // The context is used for toasts, for the offline-mode setting, and for the save and share
    // calls, which need it.
    val context = LocalContext.current
    // Every read of uiState below recomposes the screen when the view model emits a new state.
    val uiState by galleryViewModel.uiState.collectAsState()
    val connectionStatus by generationViewModel.connectionStatus.collectAsState()
    // Keyed on nothing, so the setting is read when the screen first composes and keeps that value
    // while the screen stays in composition.
    val isOfflineMode =
        remember {
            AppSettings.isOfflineMode(context)
        }
    val mediaViewer = LocalMediaViewer.current

    // Initialize gallery data on first composition
    LaunchedEffect(Unit) {
        // Because the key is Unit, this runs again each time the screen re-enters composition, not
        // only once per app run.
        galleryViewModel.initialize()
    }

    // System Back exits selection mode first.
    val selecting = uiState.isSelectionMode()
    // While nothing is being selected the handler is disabled, so Back falls through to the normal
    // navigation handling.
    BackHandler(enabled = selecting) { galleryViewModel.clearSelection() }

    // Delete-with-undo snackbar: Undo restores the deletion, any other outcome commits it.
    val undoableDeletion by galleryViewModel.undoableDeletion.collectAsState()
    val snackbarHostState = LocalAppSnackbarHostState.current
    val pluralResources = LocalResources.current
    // Keyed by the deletion id, so a newer deletion cancels this coroutine. The cancellation
    // leaves showSnackbar early and the finally block commits the older deletion before the new
    // snackbar appears. Leaving composition cancels it the same way.
    LaunchedEffect(undoableDeletion?.id) {
        // A null value means no deletion is pending, so the effect ends without doing anything.
        val deletion = undoableDeletion ?: return@LaunchedEffect
        val snackbar = snackbarHostState
        // Without a snackbar host there is no way to offer Undo, so the deletion is committed at
        // once.
        if (snackbar == null) {
            galleryViewModel.commitDeletion(deletion.id)
            return@LaunchedEffect
        }
        // This flag is the only signal the finally block uses to tell an undo apart from every
        // other ending.
        var undone = false
        try {
            // showSnackbar suspends until the snackbar is dismissed, times out or its action is
            // pressed. itemCount serves both as the plural quantity and as the number shown, so a
            // count of 3 picks the plural form and prints 3.
            val result =
                snackbar.showSnackbar(
                    message = pluralResources.getQuantityString(R.plurals.msg_deleted_from_history, deletion.itemCount, deletion.itemCount),
                    actionLabel = pluralResources.getString(R.string.button_undo),
                    duration = SnackbarDuration.Short,
                )
            // Only ActionPerformed counts as an undo. Dismissed, whether by timeout or by swipe,
            // falls through to the commit.
            if (result == SnackbarResult.ActionPerformed) {
                undone = true
                galleryViewModel.undoDeletion(deletion.id)
            }
        } finally {
            // Finally also runs on coroutine cancellation, so a pending deletion is committed
            // rather than left undecided when the key changes or the screen goes away.
            if (!undone) {
                galleryViewModel.commitDeletion(deletion.id)
            }
        }
    }

    // Notify the view model when the screen leaves composition.
    DisposableEffect(Unit) {
        // onDispose runs once, when this screen leaves composition.
        onDispose { galleryViewModel.onGalleryScreenPaused() }
    }

    // Load the gallery whenever the connection is (re)established.
    LaunchedEffect(connectionStatus) {
        // Keyed on the status, so every transition into CONNECTED reloads the gallery. Transitions
        // to any other status do nothing. If the status is already CONNECTED on first composition,
        // this load runs alongside initialize().
        if (connectionStatus == ConnectionStatus.CONNECTED) {
            galleryViewModel.loadGallery()
        }
    }

    // Collect one-shot events
    LaunchedEffect(Unit) {
        // collect suspends for as long as the screen is composed, so events are turned into toasts
        // only while the gallery is on screen.
        galleryViewModel.events.collect { event ->
            when (event) {
                is GalleryEvent.VideosSaved ->
                    Toast
                        .makeText(
                            context,
                            context.getString(R.string.msg_items_saved_to_gallery),
                            Toast.LENGTH_SHORT,
                        ).show()
                // Both event kinds show a short toast with a fixed string and carry no counts.
                GalleryEvent.SaveFailed ->
                    Toast
                        .makeText(context, context.getString(R.string.error_some_items_failed_to_save), Toast.LENGTH_SHORT)
                        .show()
            }
        }
    }

    // One grid state is shared by the column count, both prefetch effects and the tab-reselect
    // scroll.
    val gridState = rememberLazyGridState()

    // Calculate column count reactively (only updates when visible items change)
    val columnCount by remember {
        // The column count is the highest column index among visible items plus one. For example,
        // visible tiles in columns 0, 1 and 2 give 3. With no visible items, the elvis yields 1
        // and the result is 2.
        derivedStateOf {
            (gridState.layoutInfo.visibleItemsInfo.maxOfOrNull { it.column } ?: 1) + 1
        }
    }

    // Collapsing header behavior for flexible toolbar
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // This flag controls the delete confirmation dialog shown at the end of the screen. The
    // floating toolbar's delete button sets it.
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // Tapping the already-selected Gallery tab scrolls the grid back to the top.
    val tabReselects = LocalTabReselects.current
    // Keyed on the flow object, so collection restarts only if a different reselect flow is
    // provided. Routes other than Gallery are ignored.
    LaunchedEffect(tabReselects) {
        tabReselects.collect { route ->
            if (route == MainRoute.Gallery) {
                // animateScrollToItem suspends until the scroll finishes, so the top bar
                // re-expands only after the grid reaches the top.
                gridState.animateScrollToItem(0)
                // In the exit-until-collapsed behavior a heightOffset of 0 is the fully expanded
                // bar, and negative values collapse it. Resetting it shows the large title again.
                scrollBehavior.state.heightOffset = 0f
            }
        }
    }

    // Leave selection mode when the screen leaves composition.
    DisposableEffect(Unit) {
        // Clearing on dispose means returning to the gallery always starts outside selection mode.
        onDispose {
            galleryViewModel.clearSelection()
        }
    }

    // Remember prefetch items list (stable unless filtered items change)
    val prefetchItems =
        remember(uiState.items) {
            // The list keeps the order of uiState.items, so an index into it matches a grid
            // position. That is why the position update can pass the first visible index straight
            // through.
            uiState.items.map { item ->
                MediaCache.PrefetchItem(
                    item.toCacheKey(),
                    item.isVideo(),
                    item.subfolder,
                    item.type,
                )
            }
        }

    // Update prefetch priorities when scroll position changes (debounced to avoid overwhelming background loader)
    LaunchedEffect(gridState.firstVisibleItemIndex, gridState.layoutInfo.visibleItemsInfo.size) {
        // Each change to the first index or the visible count cancels the pending run, so the 100
        // ms delay passes only positions that hold still that long. The active-view check skips
        // the update while the media viewer owns the cache priorities.
        if (prefetchItems.isNotEmpty() && MediaCache.isActiveView(ActiveView.GALLERY)) {
            // Debounce: wait 100ms before updating to avoid overwhelming background loader with rapid scroll events
            delay(100)
            // The cache receives the first visible index, how many tiles are visible, the whole
            // ordered list and the current column count. From these it can rank what to load
            // around the viewport.
            MediaCache.updateGalleryPosition(
                gridState.firstVisibleItemIndex,
                gridState.layoutInfo.visibleItemsInfo.size,
                prefetchItems,
                columnCount,
            )
        }
    }

    // Initial prefetch, keyed by a content fingerprint (item count + first item's prompt id)
    // so it only re-runs when the list content changes.
    val prefetchFingerprint =
        remember(uiState.items) {
            // With 40 items whose first prompt id is p1, the key is "40_p1". Changes that keep
            // both the count and the first prompt id leave the key unchanged and do not rerun the
            // prefetch. An empty list maps to an empty key.
            if (uiState.items.isEmpty()) "" else "${uiState.items.size}_${uiState.items.first().promptId}"
        }
    LaunchedEffect(prefetchFingerprint) {
        // The effect still launches for the empty-list key, so this guard skips prefetching when
        // there is nothing to load.
        if (uiState.items.isNotEmpty()) {
            // Prefetch the next 24 items from the current scroll position.
            val startIndex = gridState.firstVisibleItemIndex.coerceAtLeast(0)
            // The window is capped at 24 items and at the list end. Starting at 10 in a 30-item
            // list gives indices 10 to 29, which is 20 items. Starting at 0 in a 100-item list
            // gives indices 0 to 23.
            val endIndex = (startIndex + 24).coerceAtMost(uiState.items.size)
            // This local list shadows the full prefetch list above and holds only the window's
            // items.
            val prefetchItems =
                uiState.items.subList(startIndex, endIndex).map { item ->
                    MediaCache.PrefetchItem(item.toCacheKey(), item.isVideo(), item.subfolder, item.type)
                }
            // Only the windowed slice is handed to initialPrefetch. The wider list goes through
            // updateGalleryPosition instead.
            MediaCache.initialPrefetch(prefetchItems)
        }
    }

    // The mapping keeps list order and carries the item's index into generationIndex, so viewer
    // position i corresponds to grid item i.
    fun galleryItemsToViewerItems(items: List<GalleryItem>): List<MediaViewerItem> =
        items.map { galleryItem ->
            MediaViewerItem(
                promptId = galleryItem.promptId,
                filename = galleryItem.filename,
                subfolder = galleryItem.subfolder,
                type = galleryItem.type,
                isVideo = galleryItem.isVideo(),
                generationIndex = galleryItem.index,
            )
        }

    // The order matters. Switching the active view first makes the scroll-position effect stop
    // overwriting priorities. Navigation priorities are then centred on the tapped index before
    // the viewer opens on that same index.
    fun launchMediaViewer(index: Int) {
        MediaCache.setActiveView(ActiveView.MEDIA_VIEWER)
        // Update navigation priorities based on clicked position
        val cacheKeys = uiState.items.map { it.toCacheKey() }
        MediaCache.updateNavigationPriorities(index, cacheKeys)
        // The whole item list goes to the viewer, not just the tapped item. The trailing lambda
        // puts MediaCache back on the GALLERY view when openGallery invokes it.
        mediaViewer.openGallery(galleryItemsToViewerItems(uiState.items), index) {
            MediaCache.setActiveView(ActiveView.GALLERY)
        }
    }

    // The outer Box layers the top bar and grid column underneath the floating selection toolbar,
    // which is aligned to its bottom.
    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Counts are passed as plain numbers, and the bar only reports user intents back
            // through the callbacks.
            GalleryTopBar(
                selecting = uiState.isSelectionMode(),
                selectedCount = uiState.selectedItems.size,
                itemCount = uiState.items.size,
                scrollBehavior = scrollBehavior,
                onSelect = { galleryViewModel.enterSelectionMode() },
                onSelectAll = { galleryViewModel.selectAll() },
                onCloseSelection = { galleryViewModel.clearSelection() },
            )

            // The refresh indicator follows uiState.isRefreshing, and pulling the grid down calls
            // manualRefresh.
            PullToRefreshBox(
                isRefreshing = uiState.isRefreshing,
                onRefresh = { galleryViewModel.manualRefresh() },
                modifier = Modifier.fillMaxSize(),
            ) {
                NoOverscrollContainer(modifier = Modifier.fillMaxSize()) {
                    // Adaptive(160.dp) fits as many columns of at least 160 dp as the width
                    // allows. A 336 dp content width gives 2, because 3 would need 480 dp.
                    // nestedScroll feeds grid scrolling into the top bar so it collapses and
                    // expands.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = 160.dp),
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .nestedScroll(scrollBehavior.nestedScrollConnection)
                                .padding(horizontal = 12.dp)
                                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)),
                        state = gridState,
                        // keep the last row clear of the floating toolbar in selection mode
                        contentPadding = PaddingValues(bottom = if (uiState.isSelectionMode()) 96.dp else 12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Exactly one branch fills the grid: the loading row, the empty row, or
                        // the item tiles.
                        when {
                            // Show loading state (only on initial load when no items yet)
                            uiState.isLoading && uiState.items.isEmpty() -> {
                                // maxLineSpan makes this single item stretch across every column,
                                // whatever the current column count is.
                                item(span = { GridItemSpan(maxLineSpan) }) {
                                    LoadingGalleryItem()
                                }
                            }
                            // This branch is reached once loading has finished and the list is
                            // still empty.
                            uiState.items.isEmpty() -> {
                                item(span = { GridItemSpan(maxLineSpan) }) {
                                    EmptyGalleryItem()
                                }
                            }
                            else -> {
                                // Prompt ids of the selected items, for an O(1) lookup per tile.
                                val selectedPromptIds =
                                    uiState.items
                                        .filter {
                                            "${it.promptId}_${it.filename}" in uiState.selectedItems
                                        }.mapTo(HashSet()) { it.promptId }
                                // Keys use the same promptId_filename form as the selectedItems
                                // entries. Stable keys keep each tile's animations and loaded
                                // bitmap attached to its item when the list changes. Lazy grids
                                // reject duplicate keys, so each pair must be unique.
                                items(
                                    uiState.items,
                                    key = { item -> "${item.promptId}_${item.filename}" },
                                ) { item ->
                                    val itemKey = "${item.promptId}_${item.filename}"
                                    // goesWithSelection is true for every tile whose prompt id
                                    // matches a selected item, including the selected tile itself.
                                    // So if one job produced images a and b, selecting a also
                                    // marks b.
                                    GalleryTile(
                                        item = item,
                                        selecting = uiState.isSelectionMode(),
                                        isSelected = itemKey in uiState.selectedItems,
                                        goesWithSelection = item.promptId in selectedPromptIds,
                                        isOfflineMode = isOfflineMode,
                                        onTap = {
                                            if (uiState.isSelectionMode()) {
                                                // In selection mode a tap only toggles membership
                                                // and never opens the viewer.
                                                galleryViewModel.toggleSelection(itemKey)
                                            } else {
                                                // indexOf gives the position in uiState.items. That
                                                // is also the grid position, because the grid lists
                                                // the same items in the same order.
                                                launchMediaViewer(uiState.items.indexOf(item))
                                            }
                                        },
                                        onLongPress = {
                                            if (!uiState.isSelectionMode()) {
                                                // A long press starts selection with this item
                                                // already selected. During selection, long presses
                                                // are ignored and taps toggle instead.
                                                galleryViewModel.enterSelectionMode(itemKey)
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Selection actions in a floating toolbar, shown while selecting; the actions are
        // enabled only when something is selected.
        AnimatedVisibility(
            visible = uiState.isSelectionMode(),
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp),
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
        ) {
            // The toolbar stays visible even with nothing selected. In that case all three actions
            // are disabled rather than hidden.
            val hasSelection = uiState.selectedItems.isNotEmpty()
            // Because expanded is fixed to true, the toolbar never collapses while it is shown.
            HorizontalFloatingToolbar(expanded = true) {
                // Saving hands the context to the view model, and the outcome arrives later as a
                // GalleryEvent toast.
                TooltipIconButton(
                    icon = Icons.Rounded.Download,
                    contentDescription = stringResource(R.string.button_save_image),
                    onClick = { galleryViewModel.saveSelectedToGallery(context) },
                    enabled = hasSelection,
                )
                // Sharing also needs the context, which the view model uses to start sharing the
                // selected items.
                TooltipIconButton(
                    icon = Icons.Rounded.Share,
                    contentDescription = stringResource(R.string.button_share),
                    onClick = { galleryViewModel.shareSelected(context) },
                    enabled = hasSelection,
                )
                // Delete only opens the confirmation dialog. Nothing is removed until the dialog
                // is confirmed.
                TooltipIconButton(
                    icon = Icons.Rounded.Delete,
                    contentDescription = stringResource(R.string.button_delete_history_item),
                    onClick = { showDeleteConfirm = true },
                    enabled = hasSelection,
                    tint = MaterialTheme.colorScheme.error,
                )
            }
        }
    }

    // The dialog lives outside the Box, so it appears above the whole screen rather than inside
    // the grid layout.
    if (showDeleteConfirm) {
        val selectedSize = uiState.selectedItems.size
        // Remembered with no keys, so it is computed once each time the dialog enters composition.
        // When it is true, a sentence about whole jobs is appended to the message.
        val hidesSiblings = remember { galleryViewModel.selectionDeletesOtherResults() }
        val message =
            buildString {
                // The selected count serves as both the plural quantity and the printed number.
                append(pluralStringResource(R.plurals.msg_delete_selected, selectedSize, selectedSize))
                if (hidesSiblings) append(" ").append(stringResource(R.string.msg_delete_whole_jobs))
            }
        // Confirming closes the dialog before calling deleteSelected. The snackbar effect at the
        // top reacts to any new undoableDeletion id.
        ConfirmDialog(
            icon = Icons.Rounded.Delete,
            title = stringResource(R.string.title_delete_selected),
            message = message,
            confirmText = stringResource(R.string.button_delete),
            onConfirm = {
                showDeleteConfirm = false
                galleryViewModel.deleteSelected()
            },
            onDismiss = { showDeleteConfirm = false },
            isDestructive = true,
        )
    }
}

/** Scroll-collapsing flexible top bar of the gallery screen; while selecting it shows the
 *  selected count, a close button and select-all. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun GalleryTopBar(
    selecting: Boolean,
    selectedCount: Int,
    itemCount: Int,
    scrollBehavior: TopAppBarScrollBehavior,
    onSelect: () -> Unit,
    onSelectAll: () -> Unit,
    onCloseSelection: () -> Unit,
) {
    // The bar collapses with the grid through the shared scroll behavior. Its content switches
    // entirely on the selecting flag.
    LargeFlexibleTopAppBar(
        title = {
            Text(
                text =
                    if (selecting) {
                        // In selection mode the title becomes the plural selected count, for
                        // example a phrase built around 2 when two items are selected.
                        pluralStringResource(R.plurals.gallery_selected_count, selectedCount, selectedCount)
                    } else {
                        stringResource(R.string.title_gallery)
                    },
            )
        },
        subtitle =
            if (selecting || itemCount <= 0) {
                // A null subtitle hides the line while selecting, and also when the count is zero
                // or less.
                null
            } else {
                {
                    Text(pluralStringResource(R.plurals.label_gallery_subtitle, itemCount, itemCount))
                }
            },
        navigationIcon = {
            if (selecting) {
                // The close button exists only while selecting. Outside selection mode the bar has
                // no navigation icon.
                TooltipIconButton(
                    icon = Icons.Rounded.Close,
                    contentDescription = stringResource(R.string.button_cancel_selection),
                    onClick = onCloseSelection,
                )
            }
        },
        actions = {
            if (selecting) {
                // The delete action lives in the floating selection toolbar.
                TooltipIconButton(
                    icon = Icons.Rounded.SelectAll,
                    contentDescription = stringResource(R.string.button_select_all),
                    onClick = onSelectAll,
                )
            } else {
                // This enters selection mode with no item selected, unlike a long press, which
                // preselects the pressed tile.
                TooltipIconButton(
                    icon = Icons.Rounded.Checklist,
                    contentDescription = stringResource(R.string.button_gallery_select),
                    onClick = onSelect,
                )
            }
        },
        // No window insets on the top bar.
        windowInsets = WindowInsets(top = 0, bottom = 0),
        scrollBehavior = scrollBehavior,
    )
}

/** One square tile in the gallery grid: thumbnail, selection badge and video duration badge.
 *  Loads its bitmap lazily through the cache. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun GalleryTile(
    item: GalleryItem,
    selecting: Boolean,
    isSelected: Boolean,
    goesWithSelection: Boolean = false,
    isOfflineMode: Boolean = false,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
) {
    // The same key drives bitmap loading and the later video-duration lookup, so both refer to the
    // same cache entry.
    val cacheKey = item.toCacheKey()
    // The remembered pair is destructured into the bitmap, which stays null until loaded, and a
    // loading flag.
    val (bitmap, isLoading) =
        rememberLazyBitmap(
            cacheKey,
            item.isVideo(),
            item.subfolder,
            item.type,
        )
    // One spatial motion spec is shared by all three animations so inset and corners move
    // together.
    val spatial = MaterialTheme.motionScheme.defaultSpatialSpec<Dp>()
    // Selected tiles and tiles that go with the selection get the same raised look. Only the badge
    // tells them apart.
    val elevated = isSelected || goesWithSelection
    // Inset and corners animate when the tile is selected or goes with the selection.
    val inset by animateDpAsState(if (elevated) 10.dp else 0.dp, spatial, label = "tile inset")
    // The outer corner grows from 6 dp to 20 dp. The inset meanwhile goes from 0 dp to 10 dp,
    // exposing the background as a frame.
    val corner by animateDpAsState(if (elevated) 20.dp else 6.dp, spatial, label = "tile corner")
    // The thumbnail corner grows from 6 dp to 12 dp. At rest, both clips use 6 dp with no inset,
    // so they coincide.
    val thumbCorner by animateDpAsState(if (elevated) 12.dp else 6.dp, spatial, label = "image corner")
    // The string is resolved here because stringResource is composable and cannot be called inside
    // the semantics lambda.
    val goingState = stringResource(R.string.label_deleted_with_selection)
    // Modifier order matters here. The outer clip and background come before the click and the
    // padding, so the inset shows the container colour as a frame. The inner clip then rounds the
    // thumbnail. coerceAtLeast keeps any animated undershoot below zero out of padding, which
    // rejects negative values, and out of the shapes.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .mediaOrigin(mediaOriginKey(item.promptId, item.filename), 6.dp, bitmap)
                .clip(RoundedCornerShape(corner.coerceAtLeast(0.dp)))
                .background(
                    if (elevated) {
                        MaterialTheme.colorScheme.secondaryContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceContainer
                    },
                ).combinedClickable(onLongClick = onLongPress, onClick = onTap)
                .then(
                    if (selecting) {
                        // Semantics are added only while selecting. They expose the selected
                        // state, plus a spoken note for tiles removed along with the selection.
                        Modifier.semantics {
                            selected = isSelected
                            if (goesWithSelection) stateDescription = goingState
                        }
                    } else {
                        Modifier
                    },
                ).padding(inset.coerceAtLeast(0.dp))
                .clip(RoundedCornerShape(thumbCorner.coerceAtLeast(0.dp))),
    ) {
        // This inner Box lets the selection badge and the duration badge be aligned to corners
        // over the thumbnail.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // There are three visual states: the loaded bitmap, a spinner while loading, and a
            // placeholder icon when neither applies.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription =
                        if (item.isVideo()) {
                            stringResource(R.string.content_description_gallery_video_thumbnail)
                        } else {
                            stringResource(R.string.content_description_gallery_thumbnail)
                        },
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else if (isLoading) {
                Box(
                    modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    LoadingIndicator(Modifier.size(32.dp))
                }
            } else {
                Box(
                    modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    // In offline mode the placeholder shows a cloud-off icon with a not-cached
                    // description. Otherwise a video or image icon is shown as decoration, with no
                    // description.
                    Icon(
                        imageVector =
                            when {
                                isOfflineMode -> Icons.Default.CloudOff
                                item.isVideo() -> Icons.Default.PlayArrow
                                else -> Icons.Default.Image
                            },
                        contentDescription =
                            if (isOfflineMode) {
                                stringResource(R.string.content_description_not_cached)
                            } else {
                                null
                            },
                        modifier = Modifier.size(32.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Selection badge: selected, deleted with the selection, or unselected.
            if (selecting) {
                // The badge colour and icon follow the same precedence: selected first, then
                // goes-with-selection, then unselected.
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.TopStart)
                            .padding(8.dp)
                            .size(24.dp)
                            .background(
                                when {
                                    isSelected -> MaterialTheme.colorScheme.primary
                                    goesWithSelection -> MaterialTheme.colorScheme.secondary
                                    else -> MaterialTheme.colorScheme.surfaceContainerHigh
                                },
                                CircleShape,
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector =
                            when {
                                // A link icon marks tiles that are not chosen directly but share a
                                // prompt id with a chosen one.
                                isSelected -> Icons.Rounded.Check
                                goesWithSelection -> Icons.Rounded.Link
                                else -> Icons.Rounded.RadioButtonUnchecked
                            },
                        contentDescription = if (isSelected) stringResource(R.string.label_item_selected) else null,
                        modifier = Modifier.size(if (isSelected || goesWithSelection) 18.dp else 22.dp),
                        tint =
                            when {
                                isSelected -> MaterialTheme.colorScheme.onPrimary
                                goesWithSelection -> MaterialTheme.colorScheme.onSecondary
                                else -> MaterialTheme.colorScheme.onSurface
                            },
                    )
                }
            }

            // Video duration badge, once the thumbnail is loaded and the duration is known.
            val durationMs =
                if (item.isVideo() && bitmap != null) MediaCache.getVideoDurationMs(cacheKey) else null
            // durationMs is null for images, for videos whose thumbnail is not loaded yet, and
            // whenever the cache has no duration for this key. In all of these cases the badge is
            // hidden.
            if (durationMs != null) {
                // As with the selection state above, the description string is resolved outside
                // the non-composable semantics lambda.
                val durationDescription = stringResource(R.string.content_description_video)
                DurationBadge(
                    durationMs,
                    Modifier.align(Alignment.BottomEnd).padding(6.dp).semantics {
                        contentDescription = durationDescription
                    },
                )
            }
        }
    }
}

/** The grid's full-width row while the first load runs. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun LoadingGalleryItem() {
    // The vertical padding gives the single full-width row enough height for the indicator to
    // stand clear of the top bar.
    Box(Modifier.fillMaxWidth().padding(vertical = 64.dp), contentAlignment = Alignment.Center) {
        LoadingIndicator()
    }
}

/** The grid's full-width row when the history holds no results. */
@Composable
private fun EmptyGalleryItem() {
    // The empty message uses the same full-width, padded row layout as the loading row, so
    // switching between the two does not shift the layout.
    Box(Modifier.fillMaxWidth().padding(vertical = 64.dp), contentAlignment = Alignment.Center) {
        Text(
            text = stringResource(R.string.msg_gallery_empty),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
