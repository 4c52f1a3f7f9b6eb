/*
 * Shows a list of generation outputs as a swipeable hero pager with a position counter, an
 * optional overlay and, when there are several results and enough height, a strip of thumbnails
 * below it. The caller's index moves the pager, and the pager's settled page is reported back, so
 * the two stay in step without feedback loops. Tapping a thumbnail animates the pager, and the
 * strip re-centers on the current page. Thumbnails and hero media read from the caches first and
 * load on demand. Helpers build accessibility descriptions, draw rings and frames behind
 * thumbnails, load result bytes and compute strip centering.
 */
package sh.hnet.comfychair.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.hnet.comfychair.R
import sh.hnet.comfychair.cache.MediaCache
import sh.hnet.comfychair.cache.MediaCacheKey
import sh.hnet.comfychair.cache.ResultThumbnails
import sh.hnet.comfychair.util.GenerationOutput
import sh.hnet.comfychair.util.VideoFrames
import sh.hnet.comfychair.viewmodel.MediaViewerItem
import sh.hnet.comfychair.viewmodel.VideoToVideoViewModel

/**
 * Strip positions beyond this count share the same fade-in delay, so with 30 ms per step the
 * longest delay is 8 * 30 = 240 ms.
 */
private const val THUMB_STAGGER_MAX_ITEMS = 8

/**
 * Delay added per strip position before a thumbnail starts fading in.
 */
private const val THUMB_STAGGER_MS = 30

/**
 * Fixed height of the strip row; thumbnails of ThumbSize are centered vertically inside it.
 */
private val StripHeight: Dp = 64.dp
private val ThumbSize: Dp = 44.dp
private val ThumbGap: Dp = 6.dp
private val ThumbCorner: Dp = 10.dp
private val ThumbShape = RoundedCornerShape(ThumbCorner)
/**
 * Height the whole preview must have before the strip is shown; below it the hero keeps all the
 * space.
 */
private val MinHeightForStrip: Dp = 216.dp

@Composable
fun ResultsPreview(
    results: List<GenerationOutput>,
    currentIndex: Int,
    onCurrentIndexChange: (Int) -> Unit,
    onOpenViewer: (Int) -> Unit,
    modifier: Modifier = Modifier,
    stripEnabled: Boolean = true,
    heroOverlay: @Composable BoxScope.(shown: GenerationOutput) -> Unit = {},
    hero: @Composable (shown: GenerationOutput, isPageActive: Boolean) -> Unit,
) {
    // The initial page is clamped into range; for an empty list the upper bound becomes (0 -
    // 1).coerceAtLeast(0) = 0, so the range is 0..0.
    val pagerState =
        rememberPagerState(
            initialPage = currentIndex.coerceIn(0, (results.size - 1).coerceAtLeast(0)),
            pageCount = { results.size },
        )
    // Used by the strip's onSelect to launch animated page scrolls from a click callback, outside
    // composition.
    val scope = rememberCoroutineScope()

    // Moves the pager when the caller changes the index to a valid page it isn't on.
    LaunchedEffect(currentIndex) {
        // The range check ignores indices that don't fit the current list. Comparing with
        // settledPage skips the jump when the pager already rests there, for example when the
        // index just came back from the collector below. scrollToPage jumps without animating.
        if (currentIndex in results.indices && currentIndex != pagerState.settledPage) {
            pagerState.scrollToPage(currentIndex)
        }
    }
    // The collector below is launched once per pagerState, so rememberUpdatedState makes it call
    // the latest callback rather than the one captured in the first composition.
    val currentOnIndexChange by rememberUpdatedState(onCurrentIndexChange)
    LaunchedEffect(pagerState) {
        // Only settled pages are reported: a swipe from page 0 to page 2 reports 2 once the pager
        // comes to rest, not the pages passed on the way. snapshotFlow also emits the starting
        // page when collection begins.
        snapshotFlow { pagerState.settledPage }
            .collect { currentOnIndexChange(it) }
    }

    BoxWithConstraints(
        modifier =
            modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surfaceContainer),
    ) {
        // maxHeight comes from BoxWithConstraints; for example, two results in a 200dp-tall area
        // show no strip because 200dp is less than 216dp.
        val showStrip = results.size > 1 && maxHeight >= MinHeightForStrip
        val description = pluralStringResource(R.plurals.msg_results_done, results.size, results.size)

        // An invisible 1dp node with a polite live region, so accessibility services announce the
        // result count when it changes without cutting off current speech.
        Box(
            Modifier
                .size(1.dp)
                .semantics(mergeDescendants = false) {
                    liveRegion = LiveRegionMode.Polite
                    contentDescription = description
                },
        )

        // The hero box takes all the height the strip leaves over.
        Column(Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                Hero(results, pagerState, onOpenViewer, hero)
                // currentPage is zero-based; CounterPill adds one for display.
                CounterPill(
                    current = pagerState.currentPage,
                    count = results.size,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(12.dp),
                )
                // getOrNull leaves out the overlay when the list is empty or currentPage lies past
                // the end of a shorter list.
                results.getOrNull(pagerState.currentPage)?.let { heroOverlay(it) }
            }

            // The state starts hidden, so the strip animates in even on its first appearance
            // instead of showing at once.
            val visibleState =
                remember { MutableTransitionState(false) }
            // Setting the target on every composition runs the expand or shrink whenever showStrip
            // flips, for example when the available height crosses 216dp.
            visibleState.targetState = showStrip
            AnimatedVisibility(
                visibleState = visibleState,
                enter = expandVertically(MaterialTheme.motionScheme.defaultSpatialSpec(), Alignment.Bottom) + fadeIn(MaterialTheme.motionScheme.defaultEffectsSpec()),
                exit = shrinkVertically(MaterialTheme.motionScheme.fastSpatialSpec(), Alignment.Bottom) + fadeOut(MaterialTheme.motionScheme.fastEffectsSpec()),
            ) {
                // A thumbnail tap animates the pager; the new index reaches the caller through the
                // settled-page collector, not from here.
                ResultStrip(
                    results = results,
                    current = pagerState.currentPage,
                    enabled = stripEnabled,
                    onSelect = { index -> scope.launch { pagerState.animateScrollToPage(index) } },
                )
            }
        }
    }
}

/**
 * Wraps each page's caller-supplied content in a clickable, accessible box that opens the viewer
 * at that page. The Boolean given to hero is true only for the page the pager has settled on, so
 * pages that are mid-swipe or off to the side get false. Swiping is turned off for a single
 * result. Pages are keyed by result id, so ids must be unique across results.
 */
@Composable
private fun Hero(
    results: List<GenerationOutput>,
    pagerState: PagerState,
    onOpenViewer: (Int) -> Unit,
    hero: @Composable (GenerationOutput, Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Strings are resolved here in composition because the semantics block and the click label
    // can't call composable resource functions.
    val openInViewer = stringResource(R.string.content_description_open_in_viewer)
    val nextResult = stringResource(R.string.content_description_next_result)
    val previousResult = stringResource(R.string.content_description_previous_result)
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        userScrollEnabled = results.size > 1,
        key = { page -> results[page].id },
    ) { page ->
        val result = results[page]
        val description = resultDescription(result, page, results.size)
        Box(
            Modifier
                .fillMaxSize()
                .semantics(mergeDescendants = false) {
                    contentDescription = description
                    // Next and previous actions are added only where a neighbour exists: with
                    // three results, page 0 offers only next, page 2 only previous, and page 1
                    // both. Each action returns true to report that it was handled.
                    customActions =
                        listOfNotNull(
                            if (page < results.size - 1) {
                                CustomAccessibilityAction(nextResult) {
                                    scope.launch { pagerState.animateScrollToPage(page + 1) }
                                    true
                                }
                            } else {
                                null
                            },
                            if (page > 0) {
                                CustomAccessibilityAction(previousResult) {
                                    scope.launch { pagerState.animateScrollToPage(page - 1) }
                                    true
                                }
                            } else {
                                null
                            },
                        )
                }.clickable(onClickLabel = openInViewer) { onOpenViewer(page) },
        ) {
            // Comparing with settledPage rather than currentPage keeps a page inactive until a
            // swipe has fully come to rest.
            hero(result, page == pagerState.settledPage)
        }
    }
}

/**
 * Shows the one-based position and the total through a format string, for example "2 of 5" for
 * current 1 and count 5. The polite live region lets screen readers announce it when it changes.
 */
@Composable
private fun CounterPill(
    current: Int,
    count: Int,
    modifier: Modifier,
) {
    Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        contentColor = MaterialTheme.colorScheme.onSurface,
        modifier = modifier,
    ) {
        Box(
            Modifier
                .height(28.dp)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.label_result_counter, current + 1, count),
                style = MaterialTheme.typography.labelMedium,
                modifier =
                    Modifier.semantics(mergeDescendants = false) {
                        liveRegion = LiveRegionMode.Polite
                    },
            )
        }
    }
}

/**
 * Lays the results out as a row of tappable thumbnails, keyed by result id and marking the current
 * one as selected. When enabled is false, the row is dimmed to 38% opacity and both scrolling and
 * selection are turned off.
 */
@Composable
private fun ResultStrip(
    results: List<GenerationOutput>,
    current: Int,
    enabled: Boolean,
    onSelect: (index: Int) -> Unit,
) {
    val state = rememberLazyListState()
    // Keyed on current, so each page change cancels any centering still running and starts a new
    // one toward the new item.
    LaunchedEffect(current) { centerItem(state, current) }
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(StripHeight)
                .background(MaterialTheme.colorScheme.surfaceContainer)
                .alpha(if (enabled) 1f else 0.38f),
    ) {
        // spacedBy with CenterHorizontally centers the thumbnails when together they are narrower
        // than the strip.
        LazyRow(
            state = state,
            userScrollEnabled = enabled,
            horizontalArrangement =
                Arrangement.spacedBy(ThumbGap, Alignment.CenterHorizontally),
            contentPadding = PaddingValues(horizontal = ThumbGap),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxSize().selectableGroup(),
        ) {
            // The item's index is both its selection test and its stagger position, so the
            // leftmost items fade in first.
            itemsIndexed(results, key = { _, r -> r.id }) { index, output ->
                ResultThumbnail(
                    output = output,
                    selected = index == current,
                    enabled = enabled,
                    description = resultDescription(output, index, results.size),
                    staggerIndex = index,
                    onClick = { onSelect(index) },
                )
            }
        }
    }
}

/**
 * Draws one strip thumbnail: the cached or loaded image, a placeholder while there is none, a
 * broken-image icon once loading has failed, and a play badge over video frames. It fades in after
 * a delay based on its position, shows an animated ring when selected and a border when it has
 * keyboard focus, and acts as a selectable tab.
 */
@Composable
internal fun ResultThumbnail(
    output: GenerationOutput,
    selected: Boolean,
    enabled: Boolean,
    description: String,
    staggerIndex: Int,
    onClick: () -> Unit,
) {
    val density = LocalDensity.current
    // The raster size matches the on-screen size at the current density; for example, 44dp at
    // density 2.75 rounds to 121 px.
    val rasterSize = with(density) { ThumbSize.roundToPx() }
    // The cache lookup runs during composition, so a thumbnail that is already cached shows on the
    // first frame with no placeholder.
    val cached = ResultThumbnails.get(output)
    // Loads the thumbnail only when the cache had none.
    val image by produceState(initialValue = cached, output.id) {
        if (value == null) value = ResultThumbnails.load(output, rasterSize)
    }
    // The failed look applies only when there is no image at all; an image that is present always
    // wins.
    val failed = image == null && ResultThumbnails.isFailed(output)

    // 150ms fade-in, delayed by the item's position up to a capped stagger.
    val reveal = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // For example, index 3 waits 3 * 30 = 90 ms, and index 20 waits 240 ms, the same as index
        // 8.
        val delayMs = minOf(staggerIndex, THUMB_STAGGER_MAX_ITEMS) * THUMB_STAGGER_MS
        reveal.animateTo(1f, tween(durationMillis = 150, delayMillis = delayMs))
    }

    // Animated width of the selection ring.
    val ringWidth by animateDpAsState(
        targetValue = if (selected) 2.dp else 0.dp,
        animationSpec = MaterialTheme.motionScheme.fastSpatialSpec(),
        label = "ring",
    )

    val shape = ThumbShape
    val ringColor = MaterialTheme.colorScheme.onSurface
    // Tracks keyboard focus so the extra border below can be added.
    var focused by remember { mutableStateOf(false) }

    // Order matters here: alpha dims everything after it. The ring and the focus border come
    // before clip, so they can draw outside the rounded bounds. The failed border and the
    // selection ripple come after clip, so they stay inside the shape. The semantics description
    // stands in for the image, whose own contentDescription is null.
    Box(
        modifier =
            Modifier
                .size(ThumbSize)
                .alpha(reveal.value)
                .thumbnailRing(corner = ThumbCorner, color = ringColor) { ringWidth }
                .onFocusChanged { focused = it.isFocused }
                .then(if (focused) Modifier.border(2.dp, ringColor, shape) else Modifier)
                .clip(shape)
                .then(if (failed) Modifier.border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape) else Modifier)
                .selectable(
                    selected = selected,
                    onClick = onClick,
                    enabled = enabled,
                    role = Role.Tab,
                ).semantics(mergeDescendants = false) { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        val bitmap = image
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            ThumbnailPlaceholder(output.isVideo, failed)
        }
        // The badge sits only over a real frame, since the placeholder already shows a movie icon
        // for videos.
        if (output.isVideo && bitmap != null) {
            PlayBadge(
                modifier = Modifier.align(Alignment.BottomStart).padding(3.dp),
                size = 16.dp,
                iconSize = 12.dp,
            )
        }
    }
}

/**
 * Picks the icon with failure checked first, so a video that failed to load shows the broken-image
 * icon, not the movie icon.
 */
@Composable
private fun ThumbnailPlaceholder(
    isVideo: Boolean,
    failed: Boolean,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainerHighest),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector =
                when {
                    failed -> Icons.Filled.BrokenImage
                    isVideo -> Icons.Filled.Movie
                    else -> Icons.Filled.Image
                },
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Duration chip.
 */
@Composable
fun DurationBadge(
    durationMs: Long,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so its padding or alignment applies outside the rounded
    // background.
    Box(
        modifier
            .background(
                MaterialTheme.colorScheme.surfaceContainerHigh,
                RoundedCornerShape(8.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = formatPlaybackTime(durationMs, true),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Round play badge drawn over video thumbnails.
 */
@Composable
fun PlayBadge(
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    iconSize: Dp = 14.dp,
) {
    // The size comes before the background, so the circle fills exactly the badge; strip
    // thumbnails pass a smaller 16dp badge with a 12dp icon.
    Box(
        modifier
            .size(size)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Hero image for a result, showing its thumbnail until the full bitmap is loaded.
 */
@Composable
fun ResultHeroImage(
    output: GenerationOutput,
    preloaded: Bitmap? = null,
) {
    // A preloaded bitmap shows at once and also stops the fetch below, since the fetch runs only
    // while the value is null.
    val preloadedImage = preloaded?.asImageBitmap()
    val decoded by produceState<ImageBitmap?>(
        initialValue = preloadedImage,
        key1 = output.id,
        key2 = preloaded,
    ) {
        // Videos never fetch here. For images, a cache hit avoids a fetch; if the fetch returns
        // null, the value stays null and the thumbnail is shown instead.
        if (value == null && !output.isVideo) {
            val key = MediaCacheKey(output.promptId, output.filename)
            value =
                (MediaCache.getBitmap(key)
                    ?: MediaCache.fetchImage(key, output.subfolder, output.type))?.asImageBitmap()
        }
    }
    // Falls back to the strip thumbnail while the full image loads, when loading fails, and always
    // for videos.
    val displayed = decoded ?: ResultThumbnails.get(output)
    val displayedBitmap = displayed?.asAndroidBitmap()
    // Videos get no origin key here; ResultHeroVideo gives its player its own.
    val originKey =
        if (output.isVideo) null
        else mediaOriginKey(output.promptId, output.filename)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .mediaOrigin(originKey, 28.dp, displayedBitmap),
        contentAlignment = Alignment.Center,
    ) {
        // With no full image and no thumbnail, the placeholder is never marked failed, so it shows
        // the movie or image icon.
        if (displayed != null) {
            Image(
                bitmap = displayed,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            ThumbnailPlaceholder(output.isVideo, failed = false)
        }
    }
}

/**
 * Video result: the poster image, with a player on top once the current page's
 * video is available.
 */
@Composable
fun ResultHeroVideo(
    output: GenerationOutput,
    isCurrent: Boolean,
    isActive: Boolean,
    preloadedUri: Uri? = null,
) {
    // The context is passed to the cache so it can produce a playable Uri for the video.
    val context = LocalContext.current
    val key = MediaCacheKey(output.promptId, output.filename)
    // Keyed on isCurrent as well, so a page starts its fetch when it becomes current; neighbouring
    // pages keep showing only the poster and fetch nothing.
    val uri by produceState<Uri?>(
        initialValue = preloadedUri,
        key1 = output.id,
        key2 = preloadedUri,
        key3 = isCurrent,
    ) {
        if (value == null && isCurrent) {
            value = MediaCache.fetchVideoUri(key, output.subfolder, output.type, context)
        }
    }
    Box(Modifier.fillMaxSize()) {
        // Poster stays under the player.
        ResultHeroImage(output)
        val currentUri = uri
        // The player is added only on the current page and only once a Uri exists; isActive is
        // passed through to it.
        if (isCurrent && currentUri != null) {
            VideoPlayer(
                uri = currentUri,
                isActive = isActive,
                cacheKey = key,
                showPlaybackStatus = true,
                originKey = mediaOriginKey(output.promptId, output.filename),
                originCorner = 28.dp,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Returns a callback that opens the media viewer on the results and reports
 * the index of the result shown when the viewer returns.
 */
@Composable
fun rememberResultsViewer(
    results: List<GenerationOutput>,
    onReturn: (index: Int) -> Unit,
): (index: Int) -> Unit {
    // The viewer opener comes from a composition local, so this must be called inside a tree that
    // provides one.
    val opener = LocalMediaViewer.current
    val currentResults by rememberUpdatedState(results)
    val currentOnReturn by rememberUpdatedState(onReturn)
    // Remembered per opener, so the returned callback stays the same object across recompositions.
    // It reads currentResults when it is called, so the gallery always gets the latest list, with
    // each item carrying its list position.
    return remember(opener) {
        { index: Int ->
            val items = currentResults.mapIndexed { i, result ->
                MediaViewerItem(
                    result.promptId,
                    result.filename,
                    result.subfolder,
                    result.type,
                    result.isVideo,
                    i,
                )
            }
            // The returned filename is matched back to the first result with that name. If none
            // matches, for example because the list changed meanwhile, onReturn is not called.
            opener.openGallery(items, index) { returnedFilename ->
                val returnedIndex = currentResults.indexOfFirst { it.filename == returnedFilename }
                if (returnedIndex >= 0) currentOnReturn(returnedIndex)
            }
        }
    }
}

/**
 * Paints [color] behind the thumbnail as a ring whose inner edge sits 2dp
 * outside its bounds. Nothing is drawn while [width] is zero.
 */
fun Modifier.thumbnailRing(
    corner: Dp,
    color: Color,
    width: () -> Dp = { 2.dp },
): Modifier =
    drawBehind {
        // width is read at draw time, so an animated width redraws the ring without recomposing
        // the caller.
        val strokePx = width().toPx()
        if (strokePx <= 0f) return@drawBehind
        // Moving the stroke center out by 2dp plus half the stroke puts its inner edge exactly 2dp
        // outside the bounds. For example, at density 2 with a 2dp width, the stroke is 4 px and
        // the inset is 4 + 2 = 6 px, so the ring covers 4 to 8 px outside. The corner radius grows
        // by the inset so the curves stay concentric.
        val inset = 2.dp.toPx() + strokePx / 2f
        drawRoundRect(
            color = color,
            topLeft = Offset(-inset, -inset),
            size = Size(size.width + inset * 2f, size.height + inset * 2f),
            cornerRadius = CornerRadius(corner.toPx() + inset),
            style = Stroke(strokePx),
        )
    }

/**
 * Fills a rounded rectangle that reaches width past every edge, behind the content. The content
 * covers the middle, so only a band of that width shows around it. For example, a 40dp thumbnail
 * with a 3dp band gets a 46dp square behind it, with corners of radius corner + 3dp.
 */
fun Modifier.thumbnailFrame(
    corner: Dp,
    color: Color,
    width: Dp = 3.dp,
): Modifier =
    drawBehind {
        val band = width.toPx()
        val radius = corner.toPx() + band
        drawRoundRect(
            color = color,
            topLeft = Offset(-band, -band),
            size = Size(size.width + band * 2f, size.height + band * 2f),
            cornerRadius = CornerRadius(radius),
        )
    }

/**
 * Returns null for videos. For images, it tries the bitmap cache before fetching, and returns null
 * if the fetch yields nothing.
 */
suspend fun loadResultBitmap(output: GenerationOutput): Bitmap? {
    if (output.isVideo) return null
    val key = MediaCacheKey(output.promptId, output.filename)
    return MediaCache.getBitmap(key)
        ?: MediaCache.fetchImage(key, output.subfolder, output.type)
}

/**
 * Reads the shown video's bytes on the IO dispatcher, capped at 100 MiB.
 * Returns null when the video can't be read.
 */
suspend fun readShownVideo(
    context: Context,
    uri: Uri,
): SourceMedia? =
    withContext(Dispatchers.IO) {
        // An oversized video maps to its own TooLargeVideo value, so callers can tell it apart
        // from an unreadable one, which maps to null.
        when (val r = VideoFrames.readBytes(context, uri, VideoToVideoViewModel.MAX_SOURCE_BYTES)) {
            is VideoFrames.ReadResult.Ok -> SourceMedia.Video(r.bytes)
            VideoFrames.ReadResult.TooLarge -> SourceMedia.TooLargeVideo
            VideoFrames.ReadResult.Unreadable -> null
        }
    }

/**
 * The mirror of loadResultBitmap: null for images, otherwise the video's bytes from MediaCache, or
 * null if that yields nothing.
 */
suspend fun loadResultVideo(output: GenerationOutput): ByteArray? {
    if (!output.isVideo) return null
    return MediaCache.fetchVideoBytes(
        MediaCacheKey(output.promptId, output.filename),
        output.subfolder,
        output.type,
    )
}

/**
 * Builds the spoken label for a result with its one-based position; videos also get their length
 * in whole seconds when a duration is known.
 */
@Composable
internal fun resultDescription(
    output: GenerationOutput,
    index: Int,
    count: Int,
): String {
    if (!output.isVideo) {
        return stringResource(R.string.content_description_result_image, index + 1, count)
    }
    val duration =
        ResultThumbnails.durationMs(output)?.let { ms ->
            val seconds = ((ms + 500) / 1000L).toInt()
            pluralStringResource(R.plurals.label_duration_seconds, seconds, seconds)
        }
    // Without a known duration, the shorter video label is used.
    return if (duration != null) {
        stringResource(
            R.string.content_description_result_video_duration,
            index + 1,
            count,
            duration,
        )
    } else {
        stringResource(R.string.content_description_result_video, index + 1, count)
    }
}

/** Pixels to scroll so the item's center meets the viewport's center. */
internal fun centeringDelta(
    item: StripItemBounds,
    viewportStart: Int,
    viewportEnd: Int,
): Int = item.offset + item.size / 2 - (viewportStart + viewportEnd) / 2

/**
 * Scrolls the strip so the item at index sits centered. If the item isn't laid out yet, it first
 * jumps there so its bounds exist, then animates the rest of the way. For example, in a 0..400 px
 * viewport, an item at offset 300 with size 44 has its center at 322, so it scrolls by 322 - 200 =
 * 122 px.
 */
private suspend fun centerItem(
    state: LazyListState,
    index: Int,
) {
    // The bounds check covers an empty strip and an index that no longer fits a shorter list.
    if (index < 0 || index >= state.layoutInfo.totalItemsCount) return
    var bounds = centerItemBounds(state, index)
    if (bounds == null) {
        state.scrollToItem(index)
        // If the item still isn't visible after the jump, no centering is done.
        bounds = centerItemBounds(state, index) ?: return
    }
    val layout = state.layoutInfo
    state.animateScrollBy(
        value = centeringDelta(bounds, layout.viewportStartOffset, layout.viewportEndOffset).toFloat(),
    )
}

/**
 * Returns null when the item at index isn't in the current visible layout.
 */
private fun centerItemBounds(
    state: LazyListState,
    index: Int,
): StripItemBounds? =
    state.layoutInfo.visibleItemsInfo
        .firstOrNull { it.index == index }
        ?.let { StripItemBounds(it.offset, it.size) }
