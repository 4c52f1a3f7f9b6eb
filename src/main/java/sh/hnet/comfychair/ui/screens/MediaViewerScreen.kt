/*
 * Shows generated media full screen and lets the user page through it, dismiss it, and act on it.
 * State flows in from the view-model's flows and the shared video player; user actions flow back
 * out as view-model calls or host callbacks. In gallery mode a pager reports its settled page to
 * the view-model, and the counter, arrows and toolbar follow that page. One dismiss state object
 * is shared by the swipe modifier, the predictive-back handler, the card transform and the
 * backdrop. Every close request goes through animateClose, which lets the host take over the close
 * or else fades the viewer out before calling onClose. Video playback is paused during gestures
 * and resumed only if a gesture that paused it is cancelled.
 */
@file:OptIn(ExperimentalMaterial3ExpressiveApi::class)

package sh.hnet.comfychair.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.accessibility.AccessibilityManager
import androidx.activity.BackEventCompat
import androidx.activity.compose.PredictiveBackHandler
import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Input
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.rounded.Animation
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.MovieFilter
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.ContainedLoadingIndicator
import androidx.compose.material3.DropdownMenuGroup
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenuPopup
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalFloatingToolbar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import sh.hnet.comfychair.R
import sh.hnet.comfychair.cache.MediaCacheKey
import sh.hnet.comfychair.ui.components.ErrorSnackbars
import sh.hnet.comfychair.ui.components.ImageViewer
import sh.hnet.comfychair.ui.components.MetadataBottomSheet
import sh.hnet.comfychair.ui.components.SharedVideoPlayer
import sh.hnet.comfychair.ui.components.SourceMedia
import sh.hnet.comfychair.ui.components.SourceTarget
import sh.hnet.comfychair.ui.components.VideoPlayer
import sh.hnet.comfychair.ui.components.VideoScaleMode
import sh.hnet.comfychair.ui.components.ViewerCloseFrom
import sh.hnet.comfychair.ui.components.ViewerPlaybackCard
import sh.hnet.comfychair.ui.components.dialogs.ConfirmDialog
import sh.hnet.comfychair.ui.components.rememberLazyBitmap
import sh.hnet.comfychair.ui.components.rememberViewerDismissState
import sh.hnet.comfychair.ui.components.shared.CircleArrowButton
import sh.hnet.comfychair.ui.components.shared.TooltipIconButton
import sh.hnet.comfychair.ui.components.viewerSwipeToDismiss
import sh.hnet.comfychair.viewmodel.MediaViewerEvent
import sh.hnet.comfychair.viewmodel.MediaViewerViewModel
import sh.hnet.comfychair.viewmodel.ViewerMode

/**
 * The default onRequestClose returns false, so unless the host overrides it, the viewer runs its
 * own fade-out and then calls onClose.
 */
@Composable
fun MediaViewerScreen(
    viewModel: MediaViewerViewModel,
    onClose: () -> Unit,
    onUseAsSource: (SourceTarget, SourceMedia) -> Unit,
    onRequestClose: (ViewerCloseFrom) -> Boolean = { false },
    modifier: Modifier = Modifier,
) {
    // This context is used to start share intents, to fetch the shared player, and to load source
    // media.
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    val currentMetadata by viewModel.currentMetadata.collectAsState()
    val isLoadingMetadata by viewModel.isLoadingMetadata.collectAsState()
    val scope = rememberCoroutineScope()
    // The same bottom padding is applied to the controls column and folded into the snackbar
    // offset, so the snackbars stay aligned with the measured controls.
    val bottomPadding = 8.dp
    val dismissState = rememberViewerDismissState()
    // The chrome is hidden while a dismiss gesture is active, even if the view-model says it is
    // visible. The auto-hide effect below reads the view-model flag instead, so a drag does not
    // restart its timer.
    val isUiVisible = uiState.isUiVisible && !dismissState.active
    val currentItem = uiState.currentItem
    // This is true for a video item, and also whenever a video URI is loaded even if currentItem
    // is null or not flagged as video. It gates gesture pausing, auto-hide, the ended handler and
    // the playback card.
    val showsVideo = (currentItem?.isVideo == true) || uiState.currentVideoUri != null

    val density = LocalDensity.current
    // This is kept as a MutableState object rather than a delegate, so lambdas and effect keys
    // read and write .value.
    val showMetadataSheet = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    ErrorSnackbars(snackbarHostState)

    // Open a viewer session on the shared video player.
    LaunchedEffect(Unit) { SharedVideoPlayer.startViewerSession() }

    // This holds the number of results to confirm deleting, and null means no dialog. A non-null
    // value also suspends auto-hide.
    val confirmJobDeletion = remember { mutableStateOf<Int?>(null) }
    // The playback card increments this counter. Because the counter is a key of the auto-hide
    // effect, each touch restarts the countdown from zero.
    var interactionCount by remember { mutableIntStateOf(0) }
    var seeking by remember { mutableStateOf(false) }
    // This mirrors the toolbar's dropdown state so that auto-hide pauses while the menu is open.
    var toolbarMenuOpen by remember { mutableStateOf(false) }
    // This is the height of the bottom controls in pixels, used to lift the snackbars. It is 0
    // until the first measure.
    var bottomBarHeight by remember { mutableIntStateOf(0) }
    // Resources are captured here because the event collector runs in a coroutine, where
    // stringResource cannot be called.
    val resources = LocalResources.current

    // Fetch metadata lazily, only while the metadata sheet is shown
    LaunchedEffect(showMetadataSheet.value) {
        // Metadata is reloaded each time the sheet opens, because the effect reruns whenever the
        // flag flips back to true.
        if (showMetadataSheet.value) viewModel.loadMetadata()
    }

    // Ask the host whether it takes over the close. If it does, the viewer is only
    // obscured and stays mounted; otherwise it fades out and then calls [onClose].
    fun animateClose() {
        // Already closing: ignore a second request.
        if (dismissState.closing) return
        // The dismiss state is given 28dp in pixels, the same value as the card's full corner
        // radius in its graphicsLayer.
        if (onRequestClose(dismissState.closeFrom(with(density) { 28.dp.toPx() }))) {
            // Marking the state as closing makes later requests return early and disables the back
            // handler, while the host owns the rest of the close.
            dismissState.markClosing()
            return
        }
        // The fade runs in the composition's scope, so onClose is called only after fadeOut
        // returns; if the scope is cancelled first, onClose is never called.
        scope.launch {
            dismissState.fadeOut()
            onClose()
        }
    }

    // Predictive back gesture. The back-event progress drives the dismiss transform;
    // committing runs the same close path as the swipe, cancelling springs the viewer
    // back and resumes a video paused for the gesture.
    PredictiveBackHandler(enabled = !dismissState.closing) { backEvents: Flow<BackEventCompat> ->
        val wasPlaying = pauseVideo(context, showsVideo)
        // The collect call returns only when the gesture is committed; a cancelled gesture throws
        // CancellationException out of collect instead.
        try {
            dismissState.start()
            backEvents.collect(BackProgressCollector(dismissState))
            animateClose()
        } catch (cancellation: CancellationException) {
            // The settle step is launched in the outer scope because this handler coroutine is
            // already cancelled. The exception is rethrown so that cancellation still propagates.
            scope.launch { settleDismiss(dismissState, wasPlaying, context) }
            throw cancellation
        }
    }

    // One-off events from the view-model.
    LaunchedEffect(Unit) {
        // The events are collected for as long as the screen stays composed; keying on Unit means
        // the collection is never restarted.
        viewModel.events.collect { event ->
            when (event) {
                is MediaViewerEvent.ShowMessage -> scope.launch {
                    // Each snackbar is shown in its own coroutine, because showSnackbar suspends
                    // until it is dismissed and would otherwise block later events.
                    snackbarHostState.showSnackbar(resources.getString(event.messageResId))
                }
                is MediaViewerEvent.ShareIntent -> context.startActivity(event.intent)
                is MediaViewerEvent.Close -> animateClose()
                // Undo restores the job; a timeout, a swipe-away or the viewer closing commits it.
                is MediaViewerEvent.DeletionPending -> scope.launch {
                    // The deletion counts as not undone until the snackbar explicitly reports its
                    // action. For example, tapping Undo returns ActionPerformed, which sets undone
                    // to true and skips the commit; a timeout returns Dismissed.
                    var undone = false
                    try {
                        undone = snackbarHostState.showSnackbar(
                            resources.getQuantityString(R.plurals.msg_deleted_from_history, event.count, event.count),
                            resources.getString(R.string.button_undo),
                            duration = SnackbarDuration.Short,
                        ) == SnackbarResult.ActionPerformed
                        if (undone) viewModel.undoDeletion(event.id)
                    } finally {
                        // The finally block also runs when the scope is cancelled as the screen
                        // leaves composition, so a pending deletion is committed rather than left
                        // hanging.
                        if (!undone) viewModel.commitDeletion(event.id)
                    }
                }
                else -> Unit
            }
        }
    }

    // The root Box paints a scrim whose alpha follows the dismiss state, feeds its height into
    // that state, and hosts the swipe-to-dismiss gesture.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = dismissState.backdropAlpha))
            .onSizeChanged { dismissState.containerHeight = it.height }
            .viewerSwipeToDismiss(
                state = dismissState,
                onPause = { pauseVideo(context, showsVideo) },
                onDismiss = { animateClose() },
                onResume = { wasPlaying ->
                    // Resume the video if the gesture paused it.
                    if (wasPlaying) resumeVideo(context)
                },
            ),
    ) {
        // The media card, transformed while it is being dragged or dismissed.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    translationY = dismissState.offset
                    // Shrink slightly as it's dragged.
                    val shrink = 1f - dismissState.progress * 0.15f
                    // The card shrinks linearly with drag progress: at progress 0.5 the scale is
                    // 0.925, and at progress 1 it bottoms out at 0.85.
                    scaleX = shrink
                    scaleY = shrink
                    alpha = dismissState.contentAlpha
                    // Round the card's corners and clip its content so the media cannot draw
                    // square corners past the rounded edge while the card is inset.
                    shape = RoundedCornerShape(28.dp * dismissState.progress)
                    // Clipping is applied only once dragging starts, so the card at rest is not
                    // clipped; at full progress the corner radius reaches 28dp.
                    clip = dismissState.progress > 0f
                },
        ) {
            // Media pager or single item
            when (uiState.mode) {
                // If the gallery list is empty, nothing is drawn.
                ViewerMode.GALLERY -> {
                    if (uiState.items.isNotEmpty()) {
                        // Key includes both promptId and filename so each item has a
                        // unique identity.
                        key(uiState.items.map { "${it.promptId}_${it.filename}" }.joinToString(",")) {
                            // The initial page is clamped to the list: with 5 items and
                            // currentIndex 7 it opens on page 4. The list is known to be non-empty
                            // here, so the upper bound is at least 0.
                            val pagerState = rememberPagerState(
                                initialPage = uiState.currentIndex.coerceIn(0, uiState.items.size - 1),
                                pageCount = { uiState.items.size },
                            )

                            // Sync the pager's swipe position into the view-model so the
                            // counter, toolbar and next/prev buttons follow the visible page.
                            LaunchedEffect(pagerState) {
                                // This call is skipped when the view-model already holds the page,
                                // for example the initial page, so that only real page changes are
                                // reported.
                                snapshotFlow { pagerState.currentPage }.collect { page ->
                                    if (page != uiState.currentIndex) viewModel.onPageChanged(page)
                                }
                            }

                            HorizontalPager(
                                state = pagerState,
                                modifier = Modifier.fillMaxSize(),
                                key = { page -> "${uiState.items[page].promptId}_${uiState.items[page].filename}" },
                            ) { page ->
                                val item = uiState.items[page]
                                val isCurrent = page == pagerState.currentPage
                                val cacheKey = MediaCacheKey(item.promptId, item.filename)
                                // Each page loads its own bitmap by cache key and gets back the
                                // bitmap along with a loading flag.
                                val (bitmap, lazyLoading) = rememberLazyBitmap(
                                    cacheKey = cacheKey,
                                    isVideo = item.isVideo,
                                    subfolder = item.subfolder,
                                    type = item.type,
                                )
                                // Off-screen pages keep the lazy loader's flag. The current page
                                // instead uses the view-model's loading flag, but only while the
                                // media it needs is still missing.
                                var isLoading = lazyLoading
                                // Only the current video page receives the view-model's URI.
                                // Neighbouring video pages get null, so MediaContent shows their
                                // bitmap if one exists, or otherwise the indicator.
                                val videoUri = if (isCurrent && item.isVideo) uiState.currentVideoUri else null
                                if (isCurrent) {
                                    // For example, a current video page with isLoading true and no
                                    // URI yet shows the indicator; once the URI arrives, isLoading
                                    // turns false.
                                    isLoading = uiState.isLoading && if (item.isVideo) videoUri == null else bitmap == null
                                }
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        // Keep off-screen neighbours from painting into the viewport.
                                        .clipToBounds(),
                                ) {
                                    MediaContent(
                                        isVideo = item.isVideo,
                                        bitmap = bitmap,
                                        videoUri = videoUri,
                                        isLoading = isLoading,
                                        onSingleTap = { viewModel.toggleUiVisibility() },
                                        cacheKey = cacheKey,
                                    )
                                }
                            }

                            // Previous / next navigation — drives the pager animation;
                            // the LaunchedEffect above updates the view-model.
                            if (uiState.totalCount > 1) {
                                // Visibility here follows the view-model index, which updates only
                                // after the pager-sync effect runs, so it can briefly lag a swipe.
                                AnimatedVisibility(
                                    visible = isUiVisible && uiState.currentIndex > 0,
                                    modifier = Modifier
                                        .align(Alignment.CenterStart)
                                        .padding(start = 16.dp),
                                    enter = fadeIn(tween(250)),
                                    exit = fadeOut(tween(250)),
                                ) {
                                    CircleArrowButton(
                                        onClick = {
                                            scope.launch {
                                                // This button is shown only when the index is above
                                                // 0, so the target page is never negative.
                                                pagerState.animateScrollToPage(pagerState.currentPage - 1)
                                            }
                                        },
                                        contentDescription = stringResource(R.string.media_viewer_previous),
                                        forward = false,
                                        size = 48.dp,
                                        iconSize = 32.dp,
                                    )
                                }

                                // With 3 items, the next button is hidden at index 2 because 2 is
                                // not less than 3 - 1.
                                AnimatedVisibility(
                                    visible = isUiVisible && uiState.currentIndex < uiState.totalCount - 1,
                                    modifier = Modifier
                                        .align(Alignment.CenterEnd)
                                        .padding(end = 16.dp),
                                    enter = fadeIn(tween(250)),
                                    exit = fadeOut(tween(250)),
                                ) {
                                    CircleArrowButton(
                                        onClick = {
                                            scope.launch {
                                                pagerState.animateScrollToPage(pagerState.currentPage + 1)
                                            }
                                        },
                                        contentDescription = stringResource(R.string.media_viewer_next),
                                        forward = true,
                                        size = 48.dp,
                                        iconSize = 32.dp,
                                    )
                                }
                            }
                        }
                    }
                }
                // Single mode shows the view-model's bitmap and video URI directly, with no lazy
                // loader and no cache key.
                ViewerMode.SINGLE -> {
                    val item = uiState.currentItem
                    val isVideo = item?.isVideo == true
                    MediaContent(
                        isVideo = isVideo,
                        bitmap = uiState.currentBitmap,
                        videoUri = uiState.currentVideoUri,
                        isLoading = uiState.isLoading,
                        onSingleTap = { viewModel.toggleUiVisibility() },
                    )
                }
            }
        }

        // Page counter at the top, shown together with the rest of the chrome.
        if (uiState.mode == ViewerMode.GALLERY && uiState.totalCount > 1) {
            // The counter is 1-based: index 0 of 4 items reads "1 / 4". It is only drawn when
            // there is more than one item.
            AnimatedVisibility(
                visible = isUiVisible,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 16.dp),
                enter = fadeIn(MaterialTheme.motionScheme.defaultEffectsSpec()),
                exit = fadeOut(MaterialTheme.motionScheme.defaultEffectsSpec()),
            ) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ) {
                    Text(
                        text = "${uiState.currentIndex + 1} / ${uiState.totalCount}",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }

        // Close button
        AnimatedVisibility(
            visible = isUiVisible,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = 16.dp, top = 10.dp),
            enter = fadeIn(MaterialTheme.motionScheme.defaultEffectsSpec()),
            exit = fadeOut(MaterialTheme.motionScheme.defaultEffectsSpec()),
        ) {
            // The close button goes through animateClose, so the host can take over this close
            // just like a swipe or back gesture.
            FilledTonalIconButton(
                onClick = { animateClose() },
                modifier = Modifier.size(48.dp),
                colors = IconButtonDefaults.filledTonalIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ),
            ) {
                Icon(Icons.Rounded.Close, contentDescription = null)
            }
        }

        // The playback state is observed so that auto-hide can start and stop with play and pause,
        // and so the chrome can return when a video ends.
        val playback by SharedVideoPlayer.state.collectAsState()
        // getSystemService can return null, which is why every use below is null-safe and falls
        // back to the 3 s default.
        val accessibilityManager = remember { context.getSystemService(AccessibilityManager::class.java) }

        // Auto-hide the chrome while a video plays, unless the user is seeking or a menu,
        // the metadata sheet or the delete dialog is open. Skipped under touch exploration;
        // the delay follows the accessibility timeout setting.
        LaunchedEffect(
            showsVideo,
            playback.isPlaying,
            uiState.isUiVisible,
            interactionCount,
            seeking,
            toolbarMenuOpen,
            showMetadataSheet.value,
            confirmJobDeletion.value,
        ) {
            // All of these conditions are keys of this effect, so any change restarts it and
            // cancels a pending delay. The timer only runs while every blocking condition is
            // clear.
            if (!showsVideo ||
                !playback.isPlaying ||
                !uiState.isUiVisible ||
                seeking ||
                toolbarMenuOpen ||
                showMetadataSheet.value ||
                confirmJobDeletion.value != null
            ) {
                return@LaunchedEffect
            }
            if (accessibilityManager?.isTouchExplorationEnabled == true) return@LaunchedEffect
            // The 3000 ms base is handed to the system together with the content-controls flag, so
            // the user's accessibility timeout setting can lengthen it.
            val timeoutMs = accessibilityManager
                ?.getRecommendedTimeoutMillis(
                    AUTO_HIDE_MS,
                    AccessibilityManager.FLAG_CONTENT_CONTROLS,
                )
                ?: AUTO_HIDE_MS
            delay(timeoutMs.toLong())
            // This runs only if the delay finishes without the effect being restarted by a key
            // change.
            viewModel.setUiVisible(false)
        }

        // Show the chrome again when a video finishes.
        LaunchedEffect(playback.ended) {
            // Keying on the ended flag means this fires on each transition; it only acts when
            // playback has ended and a video is on screen.
            if (playback.ended && showsVideo) viewModel.setUiVisible(true)
        }

        // Bottom controls: playback card for videos and the floating toolbar.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = bottomPadding)
                .onSizeChanged { bottomBarHeight = it.height },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The playback card appears only for videos and expands upward from the bottom, so the
            // toolbar below it stays in place.
            AnimatedVisibility(
                visible = isUiVisible && showsVideo,
                enter = fadeIn(MaterialTheme.motionScheme.defaultEffectsSpec()) +
                    expandVertically(MaterialTheme.motionScheme.defaultSpatialSpec(), expandFrom = Alignment.Bottom),
                exit = fadeOut(MaterialTheme.motionScheme.defaultEffectsSpec()) +
                    shrinkVertically(MaterialTheme.motionScheme.defaultSpatialSpec(), shrinkTowards = Alignment.Bottom),
            ) {
                // The first callback bumps interactionCount, which restarts the auto-hide timer.
                // The second mirrors the seeking state so that auto-hide waits while the user
                // scrubs.
                ViewerPlaybackCard(
                    { interactionCount++ },
                    { seeking = it },
                    Modifier.padding(bottom = 8.dp),
                )
            }

            AnimatedVisibility(
                visible = isUiVisible,
                enter = fadeIn(MaterialTheme.motionScheme.defaultEffectsSpec()),
                exit = fadeOut(MaterialTheme.motionScheme.defaultEffectsSpec()),
            ) {
                // This uses only the item's video flag, not showsVideo, to decide which source
                // choices the dropdown offers.
                val isVideo = uiState.currentItem?.isVideo == true
                // In single mode onDelete is null, so the toolbar shows no delete button.
                MediaViewerFloatingToolbar(
                    isVideo = isVideo,
                    onDelete = if (uiState.mode == ViewerMode.GALLERY) {
                        {
                            // Ask first when other results of the same job would go too.
                            val promptId = uiState.currentItem?.promptId
                            // The results sharing the current promptId are counted: 3 results from
                            // one job open a dialog for 3, while a lone result is deleted straight
                            // away.
                            val jobCount = uiState.items.count { it.promptId == promptId }
                            if (jobCount > 1) {
                                confirmJobDeletion.value = jobCount
                            } else {
                                viewModel.deleteCurrentItem()
                            }
                        }
                    } else {
                        null
                    },
                    onSave = { viewModel.saveCurrentItem() },
                    onShare = { viewModel.shareCurrentItem() },
                    onUseAsSource = { target, currentFrame ->
                        scope.launch {
                            // If there is no current item, or the source media fails to load, this
                            // does nothing and the viewer stays open.
                            val item = uiState.currentItem ?: return@launch
                            val media = viewModel.loadSourceMedia(context, item, currentFrame) ?: return@launch
                            onUseAsSource(target, media)
                            // After handing off the media, this calls onClose directly, skipping
                            // animateClose and its fade.
                            onClose()
                        }
                    },
                    onInfo = { showMetadataSheet.value = true },
                    onMenuOpenChange = { open ->
                        toolbarMenuOpen = open
                        if (open && showsVideo) SharedVideoPlayer.pause()
                    },
                )
            }
        }

        // Snackbars sit just above the bottom controls.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = bottomPadding + with(density) { bottomBarHeight.toDp() } + 8.dp),
        ) { data -> Snackbar(data) }

        // Metadata bottom sheet
        if (showMetadataSheet.value) {
            // The sheet reads metadata that is loaded by the effect keyed on its visibility flag,
            // and dismissing it clears that flag.
            MetadataBottomSheet(
                metadata = currentMetadata,
                isLoading = isLoadingMetadata,
                onDismiss = { showMetadataSheet.value = false },
            )
        }
    }

    // Job results deletion confirmation dialog
    confirmJobDeletion.value?.let { count ->
        ConfirmDialog(
            title = pluralStringResource(R.plurals.title_delete_job_results, count, count),
            message = stringResource(R.string.msg_delete_job_results),
            confirmText = stringResource(R.string.button_delete),
            onConfirm = {
                confirmJobDeletion.value = null
                viewModel.deleteCurrentItem()
            },
            onDismiss = { confirmJobDeletion.value = null },
            icon = Icons.Rounded.Delete,
            isDestructive = true,
        )
    }
}

/**
 * Pause playback for a gesture (predictive back, edge-swipe), returning whether it was
 * playing so a cancelled gesture can resume. A no-op for stills.
 */
private fun pauseVideo(context: Context, isVideo: Boolean): Boolean {
    // Stills are never paused and report false, so a cancelled gesture never calls resume for
    // them.
    if (!isVideo) return false
    val player = SharedVideoPlayer.getPlayer(context)
    // The playing state is read before pausing; otherwise the returned value would always be
    // false.
    val wasPlaying = player.isPlaying
    if (wasPlaying) player.pause()
    return wasPlaying
}

/**
 * Resume playback of the shared player after a gesture that paused it was cancelled.
 */
internal fun resumeVideo(context: Context) = SharedVideoPlayer.getPlayer(context).play()

/**
 * The viewer's floating toolbar: save, share, a "use as source" dropdown, metadata and,
 * when [onDelete] is non-null, delete. [onUseAsSource] receives the chosen target and
 * whether the current frame is used.
 */
@Composable
private fun MediaViewerFloatingToolbar(
    isVideo: Boolean,
    onDelete: (() -> Unit)?,
    onSave: () -> Unit,
    onShare: () -> Unit,
    onUseAsSource: (SourceTarget, Boolean) -> Unit,
    onInfo: () -> Unit,
    onMenuOpenChange: (Boolean) -> Unit = { },
    modifier: Modifier = Modifier,
) {
    // Whether the dropdown is open is kept locally. The effect below reports every change,
    // including the initial false on first composition.
    var menuOpen by remember { mutableStateOf(false) }
    LaunchedEffect(menuOpen) { onMenuOpenChange(menuOpen) }
    // The toolbar is always expanded; its visibility is controlled by the caller's
    // AnimatedVisibility.
    HorizontalFloatingToolbar(
        expanded = true,
        modifier = modifier,
    ) {
        TooltipIconButton(
            icon = Icons.Rounded.Download,
            contentDescription = stringResource(R.string.media_viewer_save),
            onClick = onSave,
        )
        TooltipIconButton(
            icon = Icons.Rounded.Share,
            contentDescription = stringResource(R.string.media_viewer_share),
            onClick = onShare,
        )
        // The Box anchors the dropdown popup to the use-as-source button.
        Box {
            TooltipIconButton(
                icon = Icons.AutoMirrored.Rounded.Input,
                contentDescription = stringResource(R.string.button_use_as_source),
                onClick = { menuOpen = true },
            )
            DropdownMenuPopup(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuGroup(
                    shapes = MenuDefaults.groupShape(index = 0, count = 1),
                ) {
                    // For videos, the "this frame" entries set currentFrame to true, while the
                    // video and last-frame entries leave it false; images never use the current
                    // frame.
                    val choices = if (isVideo) listOf(
                        SourceChoice(SourceTarget.IMAGE_TO_IMAGE, R.string.button_edit_this_frame, Icons.Rounded.Edit, true),
                        SourceChoice(SourceTarget.VIDEO_TO_VIDEO, R.string.button_edit_this_video, Icons.Rounded.MovieFilter),
                        SourceChoice(SourceTarget.IMAGE_TO_VIDEO, R.string.button_animate_this_frame, Icons.Rounded.Animation, true),
                        SourceChoice(SourceTarget.IMAGE_TO_VIDEO, R.string.button_animate_last_frame, Icons.Rounded.Animation),
                    ) else listOf(
                        SourceChoice(SourceTarget.IMAGE_TO_IMAGE, R.string.button_edit_this_image, Icons.Rounded.Edit),
                        SourceChoice(SourceTarget.IMAGE_TO_VIDEO, R.string.button_animate_it, Icons.Rounded.Animation),
                    )
                    // The destructuring follows SourceChoice's property order: target, label,
                    // icon, currentFrame.
                    choices.forEachIndexed { index, (target, label, icon, currentFrame) ->
                        DropdownMenuItem(
                            onClick = { menuOpen = false; onUseAsSource(target, currentFrame) },
                            text = { Text(stringResource(label)) },
                            shape = MenuDefaults.itemShape(index, choices.size).shape,
                            leadingIcon = { Icon(icon, null) },
                        )
                    }
                }
            }
        }
        TooltipIconButton(
            icon = Icons.Outlined.Info,
            contentDescription = stringResource(R.string.button_show_metadata),
            onClick = onInfo,
        )
        // This button is drawn only when a delete action is supplied.
        onDelete?.let {
            TooltipIconButton(
                icon = Icons.Rounded.Delete,
                contentDescription = stringResource(R.string.media_viewer_delete),
                onClick = it,
                tint = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * Picks what to draw for one piece of media: the video player when the item is a video and has a
 * URI, otherwise the bitmap, otherwise a loading indicator for videos or loading items. If none of
 * these apply, nothing is drawn.
 */
@Composable
private fun MediaContent(
    isVideo: Boolean,
    bitmap: Bitmap?,
    videoUri: Uri?,
    isLoading: Boolean,
    onSingleTap: () -> Unit,
    cacheKey: MediaCacheKey? = null,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // The player needs both the video flag and a URI; a video without a URI falls through
            // to its bitmap or the indicator.
            isVideo && videoUri != null -> VideoPlayer(
                uri = videoUri,
                modifier = Modifier.fillMaxSize(),
                scaleMode = VideoScaleMode.FIT,
                enableZoom = true,
                onSingleTap = onSingleTap,
                cacheKey = cacheKey,
                surface = SharedVideoPlayer.Surface.VIEWER,
            )
            // Any available bitmap is shown here, including one for a video page that has no URI.
            bitmap != null -> ImageViewer(
                bitmap = bitmap,
                modifier = Modifier.fillMaxSize(),
                onSingleTap = onSingleTap,
            )
            // A video still waiting for its URI, or media still loading, shows the indicator.
            isVideo || isLoading -> ContainedLoadingIndicator()
        }
    }
}

/**
 * This is the base auto-hide delay in milliseconds, which the accessibility manager may lengthen.
 */
private const val AUTO_HIDE_MS = 3000

/**
 * Describes one entry in the use-as-source dropdown: where the media goes, its label and icon, and
 * whether the shown frame is used.
 */
private data class SourceChoice(
    val target: SourceTarget,
    @param:StringRes val label: Int,
    val icon: ImageVector,
    /** Whether the currently shown frame is used as the source. */
    val currentFrame: Boolean = false,
)
