/*
 * Shows either a source still or a generated result full-bleed, with the other one as a small
 * corner preview that morphs into place through shared bounds when the view is toggled. Two
 * helpers produce thumbnail bitmaps of the kind the switcher takes as sourceThumb and resultThumb:
 * one from a video's first frame, one from a generation output. Both helpers decode at twice the
 * tile size in pixels. The switcher itself holds no toggle state: it renders from showSource and
 * reports taps and accessibility actions through onShowSourceChange.
 */
package sh.hnet.comfychair.ui.components.generation

import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sh.hnet.comfychair.R
import sh.hnet.comfychair.cache.InMemoryVideo
import sh.hnet.comfychair.cache.ResultThumbnails
import sh.hnet.comfychair.ui.components.thumbnailFrame
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.GenerationOutput

/**
 * One key per medium, not per role. The full-bleed box in one state and the corner box in the
 * other state both use the same key, so shared bounds pairs them across the AnimatedContent swap.
 */
private const val SOURCE_KEY = "source"
private const val RESULT_KEY = "result"
/**
 * Also the default tile size for both thumbnail helpers, so they decode at the size the preview
 * draws.
 */
private val PipSize = 64.dp
/**
 * One radius is used for the frame, the clip and the overlay clip, so the three outlines line up
 * during the morph.
 */
private val PipCorner = 18.dp
private val PipShape = RoundedCornerShape(PipCorner)

/**
 * The source-image ↔ generated-result viewer: a full-bleed still that morphs (via shared bounds)
 * into a small picture-in-picture corner preview when toggled.
 *
 * The caller supplies the two stills as composable slots ([source] / [result], rendered inside the
 * full-bleed box) and the matching thumbnail bitmaps in [sourceThumb] / [resultThumb] (null while
 * still loading). The argument of each slot reports whether the toggle is mid-handoff.
 */
@Composable
fun SourceResultSwitcher(
    showSource: Boolean,
    onShowSourceChange: (Boolean) -> Unit,
    sourceThumb: ImageBitmap?,
    resultThumb: ImageBitmap?,
    modifier: Modifier = Modifier,
    source: @Composable BoxScope.(transitioning: Boolean) -> Unit,
    result: @Composable BoxScope.(transitioning: Boolean) -> Unit,
) {
    // Resolved here because the semantics block and the click lambda further down are not
    // composable and cannot call stringResource themselves.
    val showResultLabel = stringResource(R.string.content_description_show_result)
    val showSourceLabel = stringResource(R.string.content_description_show_source)
    // The float spec drives the crossfade. The Rect spec drives the bounds morph of both shared
    // elements.
    val fadeSpec = MaterialTheme.motionScheme.defaultEffectsSpec<Float>()
    val spatialSpec = MaterialTheme.motionScheme.defaultSpatialSpec<Rect>()
    // Provides the SharedTransitionScope that sharedBounds and rememberSharedContentState need
    // inside the AnimatedContent.
    SharedTransitionLayout(modifier = modifier.fillMaxSize()) {
        AnimatedContent(
            targetState = showSource,
            transitionSpec = { fadeIn(fadeSpec) togetherWith fadeOut(fadeSpec) },
            label = "source result swap",
        ) { isSource ->
            // True while the shared-bounds handoff is still in flight, not only at the final settle.
            val transitioning =
                transition.isRunning ||
                    transition.currentState != EnterExitState.Visible ||
                    transition.targetState != EnterExitState.Visible
            // The corner always shows the opposite state. With isSource true it shows the result
            // thumbnail, otherwise the source thumbnail.
            val preview = if (isSource) resultThumb else sourceThumb
            // In result view the corner is always shown, falling back to a placeholder when there
            // is no source. In source view it appears only once a result thumbnail exists.
            val showPreview = !isSource || resultThumb != null
            val previewLabel = if (isSource) showResultLabel else showSourceLabel
            // Accessibility action to swap views, offered while the corner preview is shown.
            Box(
                modifier = Modifier.fillMaxSize().semantics {
                    // Mirrors the corner's click, so the accessibility action exists exactly when
                    // the tap target does.
                    if (showPreview) {
                        customActions = listOf(
                            CustomAccessibilityAction(label = previewLabel) {
                                onShowSourceChange(!isSource)
                                // Reports the action as handled.
                                true
                            }
                        )
                    }
                },
                contentAlignment = Alignment.TopStart,
            ) {
                // The full-bleed media shares its key with the other state's corner preview, so the two
                // morph into each other, clipped to the preview's shape while drawn in the overlay.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .sharedBounds(
                            rememberSharedContentState(if (isSource) SOURCE_KEY else RESULT_KEY),
                            animatedVisibilityScope = this@AnimatedContent,
                            boundsTransform = { _, _ -> spatialSpec },
                            resizeMode = SharedTransitionScope.ResizeMode.RemeasureToBounds,
                            clipInOverlayDuringTransition = OverlayClip(PipShape),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Source view always uses the caller's slot, even mid-transition.
                    if (isSource) {
                        source(transitioning)
                    } else {
                        // While the handoff runs and a result thumbnail exists, a cropped static
                        // bitmap stands in for the result slot. The slot is composed once the
                        // transition settles, or throughout when no thumbnail exists.
                        if (transitioning && resultThumb != null) {
                            Image(
                                bitmap = resultThumb,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            result(transitioning)
                        }
                    }
                }

                // Drawn after the full-bleed box, so it sits on top in normal layout.
                // zIndexInOverlay does the same while both elements are in the shared overlay.
                if (showPreview) {
                    // Corner preview of the other state; tapping it swaps the views.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(PreviewThumbnailInset)
                            .sharedBounds(
                                rememberSharedContentState(if (isSource) RESULT_KEY else SOURCE_KEY),
                                animatedVisibilityScope = this@AnimatedContent,
                                boundsTransform = { _, _ -> spatialSpec },
                                resizeMode = SharedTransitionScope.ResizeMode.RemeasureToBounds,
                                zIndexInOverlay = 1f,
                                clipInOverlayDuringTransition = OverlayClip(PipShape),
                            )
                            .size(PipSize)
                            .thumbnailFrame(PipCorner, MaterialTheme.colorScheme.surfaceContainer)
                            .clip(PipShape)
                            .clickable(role = Role.Button, onClickLabel = previewLabel) {
                                // Same toggle as the accessibility action, so both paths flip the
                                // caller's state identically.
                                onShowSourceChange(!isSource)
                            },
                        contentAlignment = Alignment.BottomCenter,
                    ) {
                        // In source view showPreview already requires resultThumb, so this branch
                        // can only be false in result view when sourceThumb is null.
                        if (preview != null) {
                            Image(
                                bitmap = preview,
                                contentDescription = previewLabel,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            // No source picked yet: show a placeholder so the tap target is still apparent.
                            Box(
                                modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceContainerHighest),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The bottom padding lifts the icon clear of the label chip, which
                                // sits at the bottom through the box's BottomCenter alignment.
                                Icon(
                                    imageVector = Icons.Rounded.AddPhotoAlternate,
                                    contentDescription = previewLabel,
                                    modifier = Modifier.padding(bottom = 14.dp),
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // Drawn after the image or placeholder, so the chip overlays it.
                        Surface(
                            modifier = Modifier.padding(4.dp),
                            shape = RoundedCornerShape(6.dp),
                            color = MaterialTheme.colorScheme.surfaceContainerHigh,
                            contentColor = MaterialTheme.colorScheme.onSurface,
                        ) {
                            // Names the state the tap will switch to, matching previewLabel.
                            Text(
                                text = stringResource(if (isSource) R.string.label_pip_result else R.string.label_pip_source),
                                modifier = Modifier.padding(horizontal = 4.dp),
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** First frame of [videoUri] scaled for a [sizeDp] tile, or null without a URI or when it can't be read. */
@Composable
fun rememberVideoFrame(videoUri: Uri?, sizeDp: Dp = PipSize): ImageBitmap? {
    val context = LocalContext.current
    val density = LocalDensity.current
    // For example, 64 dp at density 2.625 rounds to 168 px, so the frame is requested within 336
    // by 336.
    val sizePx = with(density) { sizeDp.roundToPx() }
    // Restarts whenever the URI or pixel size changes and starts at null, so the caller sees null
    // until decoding finishes.
    val bitmap by produceState<ImageBitmap?>(null, videoUri, sizePx) {
        value = if (videoUri == null) {
            null
        } else {
            // Opening and decoding the video block, so they run off the main thread.
            withContext(Dispatchers.IO) {
                val retriever = MediaMetadataRetriever()
                try {
                    // The retriever's data source is set through InMemoryVideo rather than
                    // directly from the URI.
                    InMemoryVideo.setDataSource(retriever, context, videoUri)
                    // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame nearest the start. The
                    // frame is scaled to fit the doubled box while keeping its aspect ratio, and
                    // may come back null.
                    retriever.getScaledFrameAtTime(
                        0,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        sizePx * 2,
                        sizePx * 2,
                    )?.asImageBitmap()
                } catch (e: Exception) {
                    // Any failure, including a missing or unreadable URI, ends as a warning with
                    // only the exception's class name, and the result stays null.
                    DebugLogger.w("VideoFrame", "First frame could not be read: ${e.javaClass.simpleName}")
                    null
                } finally {
                    // Runs on both success and failure, so the retriever is released exactly once
                    // per attempt.
                    retriever.release()
                }
            }
        }
    }
    return bitmap
}

/**
 * Thumbnail of [output], taken from [ResultThumbnails] when already cached and loaded otherwise;
 * null while it loads or when there is no output.
 */
@Composable
fun rememberOutputThumbnail(output: GenerationOutput?, sizeDp: Dp = PipSize): ImageBitmap? {
    val density = LocalDensity.current
    // Same density rounding as the video helper, doubled below for the decode size.
    val sizePx = with(density) { sizeDp.roundToPx() }
    // Keyed on the output's id, so a rebuilt object for the same result does not reload.
    val cached = output?.let { ResultThumbnails.get(it) }
    // The initial value is the cache hit at first composition, so an already cached thumbnail
    // shows at once without a loading frame.
    val bitmap by produceState(cached, output?.id) {
        // Reset on each restart, so a new id never keeps the previous output's bitmap while its
        // own loads.
        value = cached
        // Loads only on a cache miss, at twice the tile size. A null output leaves the value null.
        if (value == null && output != null) value = ResultThumbnails.load(output, sizePx * 2)
    }
    // Null while loading, when output is null, or whenever the cache and the load both yield
    // nothing.
    return bitmap
}
