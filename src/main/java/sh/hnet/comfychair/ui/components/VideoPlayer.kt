package sh.hnet.comfychair.ui.components

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.material3.ToggleButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.compose.PlayerSurface
import androidx.media3.ui.compose.SURFACE_TYPE_SURFACE_VIEW
import androidx.media3.ui.compose.state.rememberPresentationState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import sh.hnet.comfychair.R
import sh.hnet.comfychair.cache.MediaCache
import sh.hnet.comfychair.cache.MediaCacheKey

// Delay before the loading indicator replaces the play/pause icon, so short
// loads don't flash the indicator.
private const val LOADING_SHOWN_AFTER_MS = 300L

// Placeholder rendered for the duration readout when the duration is not known.
const val UNKNOWN_DURATION = "–:––"

/**
 * Reusable video player component with supporting thumbnails.
 *
 * @param uri The video URI to play
 * @param modifier Modifier for the composable
 * @param isActive Whether this video is currently active. When false, only thumbnail is shown to save resources.
 * @param scaleMode Crop (zoom/crop to fill) or Fit (show entire video with letterbox/pillarbox)
 * @param enableZoom Enable pinch-to-zoom for fullscreen viewing (non-destructive - original aspect ratio preserved)
 * @param onSingleTap Callback for single tap on the media
 * @param cacheKey Optional media cache key to attempt retrieving cached thumbnail without re-decoding
 * @param showPlaybackStatus When true, paints play/pause and sound toggle
 *   buttons with a time readout at the top end, on top of the active video
 *   surface.
 */
@OptIn(UnstableApi::class, ExperimentalMaterial3Api::class)
@Composable
fun VideoPlayer(
    uri: Uri?,
    modifier: Modifier = Modifier,
    isActive: Boolean = true,
    scaleMode: VideoScaleMode = VideoScaleMode.CROP,
    enableZoom: Boolean = false,
    onSingleTap: () -> Unit = {},
    cacheKey: MediaCacheKey? = null,
    showPlaybackStatus: Boolean = false,
    surface: SharedVideoPlayer.Surface = SharedVideoPlayer.Surface.PREVIEW,
    placeholder: Bitmap? = null,
    originKey: String? = null,
    originCorner: Dp = 0.dp,
) {
    val landing = LocalMediaViewerLanding.current
    // When a media viewer covers this video, only the thumbnail is painted
    // here and the shared player is not bound to this surface.
    val coveredByViewer = LocalCoveredByMediaViewer.current
    val context = LocalContext.current
    val resolvedCacheKey = cacheKey ?: uri
    val dataUri = uri

    // Try to load cached thumbnail first without triggering decode. Prefer the
    // cached bitmap; if none exists yet, fall back to the caller-supplied
    // placeholder so it can be shown immediately.
    var thumbnail by remember(resolvedCacheKey) {
        // The cache is queried only with cacheKey; a bare uri never hits MediaCache here. The
        // state resets whenever the key changes.
        mutableStateOf(
            (cacheKey?.let { MediaCache.getBitmap(it) }) ?: placeholder,
        )
    }
    // Track video dimensions for aspect ratio (may exceed 16:9)
    // Try to get cached dimensions first (for instant aspect ratio)
    val cachedDimensions = remember(resolvedCacheKey) {
        cacheKey?.let { MediaCache.getVideoDimensions(it) }
    }
    // Falls back to the placeholder's pixel size. 0 stays in place until a real size is known and
    // keeps the player surface from being drawn.
    var videoWidth by remember(resolvedCacheKey) { mutableStateOf(cachedDimensions?.width ?: placeholder?.width ?: 0) }
    var videoHeight by remember(resolvedCacheKey) { mutableStateOf(cachedDimensions?.height ?: placeholder?.height ?: 0) }

    // When the caller supplies a placeholder after the first composition, adopt it
    // for a missing thumbnail and for missing dimensions.
    LaunchedEffect(placeholder, resolvedCacheKey) {
        if (placeholder != null) {
            // Only fills in values that are still missing; cached thumbnail and dimensions are
            // never replaced.
            if (thumbnail == null) thumbnail = placeholder
            if (videoWidth == 0 || videoHeight == 0) {
                videoWidth = placeholder.width
                videoHeight = placeholder.height
            }
        }
    }

    // ZoomState provides pan and zoom limits; it is only applied when enableZoom is set.
    // Use videoWidth/videoHeight for zoom bounds (allows zoom out to fit to screen).
    // The uri is the key so the ZoomState is recreated when a new URI is provided.
    // Without this, the zoom/pan state would persist from the previous media item.
    val zoomContentSize = IntSize(videoWidth, videoHeight)
    val zoomState = rememberZoomState(zoomContentSize, uri, onSingleTap)

    // Extract actual video dimensions from URI
    // This runs on IO thread to avoid blocking UI
    LaunchedEffect(uri, cacheKey) {
        // 0 in either dimension means unknown, so decoding runs only when neither the cache nor
        // the placeholder supplied a size. The thumbnail is loaded only if the dimensions loaded.
        // On a null result nothing changes.
        if (dataUri != null && (videoWidth == 0 || videoHeight == 0)) {
            withContext(Dispatchers.IO) {
                MediaCache.loadVideoDimensions(dataUri, context)?.let { info ->
                    videoWidth = info.width
                    videoHeight = info.height
                    thumbnail = MediaCache.loadThumbnail(dataUri, context)
                }
            }
        }
    }

    var containerSize by remember { mutableStateOf(IntSize.Zero) }

    val originModifier = modifier.mediaOrigin(originKey, originCorner, thumbnail)

    // clipToBounds keeps a crop-scaled surface from drawing outside the container.
    Box(
        modifier = originModifier
            .clipToBounds()
            .onSizeChanged { size ->
                containerSize = size
            },
        contentAlignment = Alignment.TopStart,
    ) {
        val zoomModifier = if (enableZoom) {
            Modifier.zoomable(zoomState)
        } else {
            Modifier
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(zoomModifier),
        ) {
            // Use FIT when zooming, otherwise based on scaleMode
            val contentScale = when {
                // Zoom always uses Fit, whatever scaleMode is, so zoomable bounds match the whole
                // frame.
                enableZoom -> ContentScale.Fit
                scaleMode == VideoScaleMode.CROP -> ContentScale.Crop
                else -> ContentScale.Fit
            }

            // Only an active, uncovered video with a URI binds the shared player;
            // otherwise just the thumbnail is shown.
            val canPlay = isActive && !coveredByViewer && dataUri != null

            if (canPlay) {
                // The shared player holds a consumer here for the lifetime of this
                // composition and releases it on dispose.
                val player = remember { SharedVideoPlayer.registerConsumer(context) }
                DisposableEffect(Unit) {
                    onDispose {
                        SharedVideoPlayer.unregisterConsumer()
                    }
                }

                // Prepare the video on this surface whenever the URI changes.
                LaunchedEffect(dataUri) {
                    // Re-prepares only when the URI changes, not on every recomposition.
                    SharedVideoPlayer.prepareVideo(context, dataUri, surface)
                }

                // Start playback once the surface no longer needs a cover and no
                // media viewer is landing.
                val presentationState = rememberPresentationState(player)
                // Playback starts only after both the surface cover has cleared and no media
                // viewer is landing. It is re-checked whenever either of these changes.
                LaunchedEffect(presentationState.coverSurface, landing) {
                    if (!presentationState.coverSurface && !landing) SharedVideoPlayer.startPlayback()
                }

                // Use actual video dimensions for aspect ratio. Fall back to 16:9 until
                // dimensions load.
                val videoAspectRatio = if (videoWidth > 0 && videoHeight > 0) {
                    videoWidth.toFloat() / videoHeight.toFloat()
                } else {
                    16f / 9f
                }

                // In crop mode, scale the surface up so it fills the container.
                val scaleFactor = remember(containerSize, videoWidth, videoHeight, enableZoom, scaleMode) {
                    if (containerSize.width != 0 && containerSize.height != 0 && videoWidth > 0 && videoHeight > 0) {
                        val containerAspectRatio = containerSize.width.toFloat() / containerSize.height.toFloat()
                        if (!enableZoom && scaleMode != VideoScaleMode.FIT) {
                            if (videoAspectRatio > containerAspectRatio) {
                                videoAspectRatio / containerAspectRatio
                            } else {
                                containerAspectRatio / videoAspectRatio
                            }
                        } else {
                            // Zoom and FIT leave the surface at its fitted size. The outer branch
                            // also returns 1 while either size is still 0, which avoids dividing
                            // by zero.
                            1.0f
                        }
                    } else {
                        1.0f
                    }
                }

                // Wait until we know the dimensions before rendering the player surface
                // to avoid a flash of 16:9 before the actual aspect ratio applies.
                if (videoWidth > 0 && videoHeight > 0) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        PlayerSurface(
                            player = player,
                            modifier = Modifier
                                .aspectRatio(videoAspectRatio)
                                .fillMaxSize()
                                .graphicsLayer { scaleX = scaleFactor; scaleY = scaleFactor },
                            surfaceType = SURFACE_TYPE_SURFACE_VIEW,
                        )

                        // While the surface needs a cover, show the thumbnail over it,
                        // or a scrim when there is no thumbnail.
                        if (presentationState.coverSurface) {
                            thumbnail?.let {
                                Image(
                                    bitmap = it.asImageBitmap(),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = contentScale,
                                )
                            } ?: Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.scrim))
                        }
                    }

                    // Playback controls overlay, bound to the whole container rather than
                    // just the player surface.
                    if (showPlaybackStatus) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                            PreviewPlaybackControls(
                                uri = dataUri,
                                knownDurationMs = cachedDimensions?.durationMs,
                            )
                        }
                    }
                } else {
                    thumbnail?.let {
                        Image(
                            bitmap = it.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = contentScale,
                        )
                    } ?: Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.scrim))
                }
            } else if (thumbnail != null) {
                // Without a thumbnail nothing is drawn here, unlike the scrim shown in the
                // playable branch.
                Image(
                    bitmap = thumbnail!!.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = contentScale,
                )
            }
        }
    }
}

/**
 * Playback controls overlay for a playing [VideoPlayer] surface: a play/pause
 * toggle with a played/duration time readout and, when the video may have
 * audio, a sound toggle, placed at the top end of the container.
 *
 * Reads [SharedVideoPlayer.state] and [SharedVideoPlayer.positionMs] directly.
 * The position is polled while playing. While the player is loading, the
 * readout shows zero and the last known duration and audio presence for this
 * URI; the loading indicator appears after [LOADING_SHOWN_AFTER_MS].
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun BoxScope.PreviewPlaybackControls(
    uri: Uri,
    knownDurationMs: Long?,
) {
    val state by SharedVideoPlayer.state.collectAsState()
    var positionMs by remember { mutableLongStateOf(0L) }

    LaunchedEffect(state.isPlaying, state.durationMs) {
        // do/while reads the position at least once, so a paused video still shows where it
        // stopped. While playing it re-reads the live state every 100 ms and stops once isPlaying
        // turns false. Changing either key restarts the loop.
        do {
            positionMs = SharedVideoPlayer.positionMs()
            if (state.isPlaying) delay(100L)
        } while (state.isPlaying)
    }

    // Last known duration and audio presence for this URI, kept while the player loads.
    var ownDurationMs by remember(uri) { mutableStateOf(knownDurationMs) }
    // null means audio presence is not yet known for this URI. It resets whenever the URI changes.
    var ownHasAudio by remember(uri) { mutableStateOf<Boolean?>(null) }

    LaunchedEffect(state.isLoading, state.durationMs, state.hasAudio) {
        // Values are recorded only after loading finishes, and a null never overwrites an earlier
        // known value.
        if (!state.isLoading) {
            state.durationMs?.let { ownDurationMs = it }
            state.hasAudio?.let { ownHasAudio = it }
        }
    }

    var loadingShown by remember { mutableStateOf(false) }
    // Each change of isLoading cancels the pending delay. A load that ends within
    // LOADING_SHOWN_AFTER_MS therefore never sets loadingShown.
    LaunchedEffect(state.isLoading) {
        if (!state.isLoading) {
            loadingShown = false
        } else {
            delay(LOADING_SHOWN_AFTER_MS)
            loadingShown = true
        }
    }

    val showLoading = loadingShown
    // While loading, the player's own duration is ignored and the last value kept for this URI is
    // shown. It falls back to UNKNOWN_DURATION when neither is known.
    val durationMs = (if (state.isLoading) null else state.durationMs) ?: ownDurationMs
    // Shows 0 while loading, so a stale position is not printed against the new video.
    val playedText = formatPlaybackTime(if (!state.isLoading) positionMs else 0L)
    val durationText = durationMs?.let { formatPlaybackTime(it, true) } ?: UNKNOWN_DURATION
    val hasAudio = (if (state.isLoading) null else state.hasAudio) ?: ownHasAudio
    // Only a definite false hides the sound toggle. An unknown (null) value keeps it visible but
    // disabled, because it is enabled only when hasAudio is true.
    val noAudio = hasAudio == false

    val playLabel = stringResource(
        if (state.isPlaying) R.string.content_description_pause_video else R.string.content_description_play_video,
    )
    val positionLabel = stringResource(R.string.content_description_video_position, playedText, durationText)
    val loadingLabel = stringResource(R.string.video_loading)

    val colors = ToggleButtonDefaults.colors(
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        contentColor = MaterialTheme.colorScheme.onSurface,
        checkedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
        checkedContentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    )

    Row(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween),
    ) {
        // With the sound button present, the play button takes the leading connected shape to pair
        // with the trailing one. Alone, it takes the standalone shape.
        val shapes = if (!noAudio) {
            ButtonGroupDefaults.connectedLeadingButtonShapes()
        } else {
            ToggleButtonDefaults.shapesFor(ToggleButtonDefaults.size)
        }

        // Never drawn as checked; the play/pause state is shown only by the icon.
        ToggleButton(
            checked = false,
            onCheckedChange = {
                if (!state.isLoading) SharedVideoPlayer.togglePlayback()
            },
            modifier = Modifier
                .height(ButtonDefaults.ExtraSmallContainerHeight)
                .clearAndSetSemantics {
                    // clearAndSetSemantics merges the icon and time text into this one node. The
                    // click action is offered only while the button is enabled.
                    contentDescription = if (!showLoading) playLabel else loadingLabel
                    stateDescription = positionLabel
                    role = Role.Button
                    if (!showLoading) {
                        onClick {
                            // showLoading lags isLoading by up to LOADING_SHOWN_AFTER_MS, so the
                            // button can still be enabled during a load. This check drops taps in
                            // that window.
                            if (!state.isLoading) SharedVideoPlayer.togglePlayback()
                            true
                        }
                    }
                },
            enabled = !showLoading,
            shapes = shapes,
            colors = colors,
            contentPadding = PaddingValues(horizontal = 12.dp),
        ) {
            if (showLoading) {
                LoadingIndicator(modifier = Modifier.size(18.dp))
            } else {
                Icon(
                    imageVector = if (state.isPlaying && !state.isLoading) {
                        Icons.Rounded.Pause
                    } else {
                        Icons.Rounded.PlayArrow
                    },
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            }
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = stringResource(R.string.video_time_display, playedText, durationText),
                style = MaterialTheme.typography.labelLarge.copy(fontFeatureSettings = "tnum"),
            )
        }

        if (!noAudio) {
            val soundLabel = stringResource(R.string.video_sound)
            val soundState = stringResource(
                if (state.muted) R.string.video_sound_off else R.string.video_sound_on,
            )
            ToggleButton(
                checked = !state.muted,
                onCheckedChange = { checked ->
                    if (!state.isLoading) SharedVideoPlayer.setMuted(!checked)
                },
                modifier = Modifier
                    .height(ButtonDefaults.ExtraSmallContainerHeight)
                    .width(40.dp)
                    .semantics {
                        contentDescription = soundLabel
                        stateDescription = soundState
                    },
                enabled = !showLoading && hasAudio == true,
                shapes = ButtonGroupDefaults.connectedTrailingButtonShapes(),
                colors = colors,
                contentPadding = PaddingValues(0.dp),
            ) {
                Icon(
                    imageVector = if (state.muted) {
                        Icons.AutoMirrored.Rounded.VolumeOff
                    } else {
                        Icons.AutoMirrored.Rounded.VolumeUp
                    },
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}

/**
 * Video time-label formatter:
 * - Sub-hour times: `"M:SS"` (no zero-pad on minutes).
 * - Hour-or-more times: `"H:MM:SS"` (zero-pad on minutes + seconds).
 *
 * Sub-second precision is dropped.
 */
fun formatPlaybackTime(ms: Long, roundUp: Boolean = false): String {
    // Optionally round up to the next whole second (used for durations).
    val totalSec = (if (roundUp) ms + 999L else ms) / 1000L
    val hours = totalSec / 3600L
    val minutes = (totalSec % 3600L) / 60L
    val seconds = totalSec % 60L
    return when {
        hours > 0 -> "%d:%02d:%02d".format(hours, minutes, seconds)
        else -> "%d:%02d".format(minutes, seconds)
    }
}
