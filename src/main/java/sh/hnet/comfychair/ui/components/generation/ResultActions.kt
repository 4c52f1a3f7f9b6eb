/*
 * Turns a finished generation result into "use this result" actions and shows them, with details,
 * share and save, in a bottom-end expandable speed dial. resultSendActions chooses the image
 * builder or the video builder by output kind, and the list it returns is passed to
 * ResultActionsMenu as sendActions. Every menu item runs through the local act helper, which
 * collapses the menu and then runs the item's work in a coroutine tied to the composable. The open
 * state survives configuration changes. The details-sheet state is held only for the current
 * composition.
 */
package sh.hnet.comfychair.ui.components.generation

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.Animation
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Gesture
import androidx.compose.material.icons.rounded.MovieFilter
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FloatingActionButtonMenu
import androidx.compose.material3.FloatingActionButtonMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import kotlinx.coroutines.launch
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.MetadataBottomSheet
import sh.hnet.comfychair.ui.components.SourceMedia
import sh.hnet.comfychair.ui.components.SourceTarget
import sh.hnet.comfychair.ui.components.loadResultVideo
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.util.GenerationMetadata
import sh.hnet.comfychair.util.GenerationOutput
import sh.hnet.comfychair.util.MediaExport

/** Builds the image "use this result" chips for a single-image result. */
fun imageSendActions(
    onUseAsSource: (SourceTarget, suspend () -> SourceMedia?) -> Unit,
    load: suspend () -> Bitmap?,
    onUseAsReference: (() -> Unit)? = null,
): List<ResultSendAction> {
    // Nothing is loaded here; the lambda runs only when the receiver of onUseAsSource invokes it.
    // A null bitmap becomes a null SourceMedia rather than an empty image.
    val toImage: suspend () -> SourceMedia? = { load()?.let { SourceMedia.Image(it) } }
    // listOfNotNull drops the reference entry when onUseAsReference is null, so the list holds two
    // chips (edit, animate) or three.
    return listOfNotNull(
        ResultSendAction(R.string.button_edit_this_image, Icons.Rounded.Edit) {
            // Both image chips share the same lazy loader, so each use reloads through load.
            onUseAsSource(SourceTarget.IMAGE_TO_IMAGE, toImage)
        },
        ResultSendAction(R.string.button_animate_it, Icons.Rounded.Animation) {
            onUseAsSource(SourceTarget.IMAGE_TO_VIDEO, toImage)
        },
        // Only offered when a reference callback is given.
        onUseAsReference?.let {
            // The caller's callback becomes the chip's click handler directly and takes no source
            // loader.
            ResultSendAction(R.string.button_use_as_reference, Icons.Rounded.AddPhotoAlternate, it)
        },
    )
}

/**
 * Builds the video "use this result" chips. Editing acts on the whole clip;
 * animating uses its last frame.
 */
fun videoSendActions(
    onUseAsSource: (SourceTarget, suspend () -> SourceMedia?) -> Unit,
    loadVideo: suspend () -> SourceMedia?,
): List<ResultSendAction> = listOf(
    ResultSendAction(R.string.button_edit_this_video, Icons.Rounded.MovieFilter) {
        // Whole-clip editing receives the video loader unchanged.
        onUseAsSource(SourceTarget.VIDEO_TO_VIDEO, loadVideo)
    },
    ResultSendAction(R.string.button_animate_last_frame, Icons.Rounded.Animation) {
        // This chip also hands over the video loader, so the image-to-video target receives a
        // SourceMedia.Video, not a bitmap.
        onUseAsSource(SourceTarget.IMAGE_TO_VIDEO, loadVideo)
    },
)

/**
 * Builds the actions for a finished result, switching between the image chips
 * and the video chips by [output] kind.
 */
fun resultSendActions(
    onUseAsSource: (SourceTarget, suspend () -> SourceMedia?) -> Unit,
    output: GenerationOutput,
    loadImage: suspend () -> Bitmap?,
): List<ResultSendAction> =
    if (output.isVideo) {
        // A null from loadResultVideo stays null. For videos, loadImage is not used at all.
        videoSendActions(onUseAsSource) { loadResultVideo(output)?.let { SourceMedia.Video(it) } }
    } else {
        // Image results ignore output beyond its isVideo flag and rely entirely on loadImage.
        imageSendActions(onUseAsSource, loadImage)
    }

/**
 * The result-actions speed dial: a collapsed bottom-end control that grows its
 * options upward (send-to chips plus share/save/details) over a scrim.
 * Each action closes the menu.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun BoxScope.ResultActionsMenu(
    media: ResultMedia,
    sendActions: List<ResultSendAction>,
    modifier: Modifier = Modifier,
    /**
     * Which result of a batch this dial acts on, when there's more than one.
     * Folded into the button's content description so a screen-reader user can
     * tell the per-image dials apart; leave null for a single result.
     */
    resultNumber: Int? = null,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // rememberSaveable lets an open menu stay open across configuration changes such as rotation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // BackHandler is enabled only while expanded, so a back press on a closed menu passes through
    // to the rest of the screen.
    BackHandler(expanded) { expanded = false } // back collapses the menu

    // The details state uses plain remember, so an open sheet is not restored after recreation.
    var detailsVisible by remember { mutableStateOf(false) }
    var detailsLoading by remember { mutableStateOf(false) }
    var detailsData by remember { mutableStateOf<GenerationMetadata?>(null) }

    // Alpha animates between 0 and 0.32 using the theme's effects motion spec, so the scrim fades
    // rather than snapping.
    val scrimAlpha by animateFloatAsState(
        targetValue = if (expanded) 0.32f else 0f,
        animationSpec = MaterialTheme.motionScheme.defaultEffectsSpec(),
        label = "result actions scrim",
    )
    // The scrim stays in composition until alpha reaches 0, so it fades out after the menu closes.
    // Once fully transparent it is removed and no longer catches taps.
    if (scrimAlpha > 0f) {
        // matchParentSize fills the enclosing BoxScope without affecting its size, so the scrim
        // dims only that box.
        Box(
            Modifier
                .matchParentSize()
                // No ripple: tapping the scrim closes the menu silently.
                .background(MaterialTheme.colorScheme.scrim.copy(alpha = scrimAlpha))
                .pointerInput(Unit) { detectTapGestures { expanded = false } },
        )
    }

    // Collapsing happens synchronously before the work starts, so the menu closes even when the
    // action suspends for a long time. Work launched in scope is cancelled if this composable
    // leaves the composition.
    fun act(action: suspend () -> Unit) {
        expanded = false
        scope.launch { action() }
    }

    // The batch number takes precedence over the media kind. For example, resultNumber 2 on a
    // video uses the numbered string, not the video one.
    val description = when {
        resultNumber != null -> stringResource(R.string.content_description_result_actions_numbered, resultNumber)
        media.isVideo -> stringResource(R.string.content_description_video_actions)
        else -> stringResource(R.string.content_description_result_actions)
    }
    FloatingActionButtonMenu(
        expanded = expanded,
        button = {
            ToggleFloatingActionButton(
                checked = expanded,
                onCheckedChange = { expanded = it },
                // Describe the button's purpose rather than its checked state.
                modifier = Modifier.semantics { contentDescription = description },
                containerSize = { 48.dp },
                // Fully round when closed, a rounded square when open.
                containerCornerRadius = { progress -> lerp(24.dp, 14.dp, progress) },
            ) {
                // The icon is left undescribed because the button already carries the description
                // through semantics.
                Icon(Icons.Rounded.Gesture, contentDescription = null)
            }
        },
        modifier = modifier
            .align(Alignment.BottomEnd)
            .padding(12.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // Send chips come first and use primary container colors, which sets them apart from the
        // secondary share, save and details items below.
        sendActions.forEach { action ->
            FloatingActionButtonMenuItem(
                onClick = { act { action.onClick() } },
                text = { MenuItemText(stringResource(action.labelRes)) },
                icon = { Icon(action.icon, contentDescription = null) },
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        // firstMod adds a 6 dp top gap only when there are send chips. This separates the two
        // groups and adds no gap when there is no first group.
        val (cont, onCont, firstMod) = Triple(
            MaterialTheme.colorScheme.secondaryContainer,
            MaterialTheme.colorScheme.onSecondaryContainer,
            Modifier.let { if (sendActions.isNotEmpty()) it.padding(top = 6.dp) else it },
        )
        // The details item appears only when the media offers a details loader.
        media.loadDetails?.let { loadDetails ->
            FloatingActionButtonMenuItem(
                onClick = { act {
                    // The sheet opens in a loading state before the fetch starts, so the user sees
                    // progress at once. The data and the end of loading are set only after
                    // loadDetails returns.
                    detailsVisible = true
                    detailsLoading = true
                    detailsData = loadDetails(context)
                    detailsLoading = false
                } },
                modifier = firstMod,
                text = { MenuItemText(stringResource(R.string.button_details)) },
                icon = { Icon(imageVector = Icons.Outlined.Info, contentDescription = null) },
                containerColor = cont,
                contentColor = onCont,
            )
        }

        FloatingActionButtonMenuItem(
            onClick = {
                act {
                    // shareFile yields a URI to share, or null on failure. Null leads to an error
                    // notice instead of the share sheet.
                    val uriToShare = media.shareFile(context)
                    if (uriToShare != null) {
                        // The media kind chooses both the MIME type passed to the share intent and
                        // the chooser title.
                        val kind = if (media.isVideo) MediaExport.Kind.VIDEO else MediaExport.Kind.IMAGE
                        MediaExport.startShare(
                            context,
                            listOf(uriToShare),
                            kind.mimeType,
                            resources.getString(if (media.isVideo) R.string.share_video else R.string.share_image),
                        )
                    } else {
                        // AppErrors.notify receives a string resource chosen by media kind.
                        AppErrors.notify(context, if (media.isVideo) R.string.error_share_video else R.string.error_share_image)
                    }
                }
            },
            // The top padding only goes on the first secondary item.
            modifier = if (media.loadDetails != null) Modifier else firstMod,
            text = { MenuItemText(stringResource(R.string.button_share_result)) },
            icon = { Icon(imageVector = Icons.Rounded.Share, contentDescription = null) },
            containerColor = cont,
            contentColor = onCont,
        )

        // Save has no modifier because the gap, when present, always goes on details or share,
        // which come before it.
        FloatingActionButtonMenuItem(
            onClick = {
                act {
                    // saveToGallery reports success as a Boolean and nothing more, so the message
                    // cannot say why a save failed.
                    val saved = media.saveToGallery(context)
                    // The branches are checked in order: success first, then media kind. This maps
                    // to four outcomes: video saved, image saved, video error, image error.
                    val result = when {
                        saved && media.isVideo -> R.string.msg_video_saved_to_gallery
                        saved -> R.string.msg_image_saved_to_gallery
                        media.isVideo -> R.string.error_save_video
                        else -> R.string.error_save_image
                    }
                    AppErrors.notify(context, result)
                }
            },
            text = { MenuItemText(stringResource(R.string.button_save_result)) },
            icon = { Icon(imageVector = Icons.Rounded.Save, contentDescription = null) },
            containerColor = cont,
            contentColor = onCont,
        )
    }

    // Dismissing the sheet also clears detailsData, so opening it again starts empty instead of
    // showing the previous result's metadata.
    if (detailsVisible) {
        MetadataBottomSheet(
            metadata = detailsData,
            isLoading = detailsLoading,
            onDismiss = { detailsVisible = false; detailsData = null },
        )
    }
}

/** A menu item's label, kept to one line and ellipsized when too long. */
@Composable
internal fun MenuItemText(text: String) {
    // maxLines 1 with ellipsis keeps long translated labels from wrapping and enlarging the menu
    // item.
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
