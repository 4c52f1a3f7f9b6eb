/*
 * Builds the image-to-image screen from the image-to-image view model's state flow, the shared job
 * queue state and the preset state. It shows a hero that switches between the source image and the
 * result, then a prompt dock, recipe chips, generation controls and an options sheet. User actions
 * go straight to view model methods, and the recomposed state flows back down. One picker sheet
 * serves the source and both reference slots, so the shared pickTarget value decides where a
 * picked image goes. pickSource must set that value before the sheet opens. openMaskEditor fills
 * MaskEditorStateHolder before it starts the editor activity.
 */
package sh.hnet.comfychair.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import sh.hnet.comfychair.MaskEditorActivity
import sh.hnet.comfychair.R
import sh.hnet.comfychair.cache.MaskEditorStateHolder
import sh.hnet.comfychair.model.ScreenType
import sh.hnet.comfychair.navigation.MainRoute
import sh.hnet.comfychair.queue.JobDescription
import sh.hnet.comfychair.queue.JobRegistry
import sh.hnet.comfychair.ui.components.LocalMediaViewer
import sh.hnet.comfychair.ui.components.MaskPreview
import sh.hnet.comfychair.ui.components.ResultHeroImage
import sh.hnet.comfychair.ui.components.ResultHeroVideo
import sh.hnet.comfychair.ui.components.ResultsPreview
import sh.hnet.comfychair.ui.components.SourceMedia
import sh.hnet.comfychair.ui.components.SourceTarget
import sh.hnet.comfychair.ui.components.loadResultBitmap
import sh.hnet.comfychair.ui.components.loadResultVideo
import sh.hnet.comfychair.ui.components.mediaOrigin
import sh.hnet.comfychair.ui.components.rememberResultsViewer
import sh.hnet.comfychair.ui.components.config.UnifiedCallbacks
import sh.hnet.comfychair.ui.components.config.workflowIcon
import sh.hnet.comfychair.ui.components.config.toBottomSheetConfig
import sh.hnet.comfychair.ui.components.config.workflowGroups
import sh.hnet.comfychair.ui.components.generation.EmptyResultState
import sh.hnet.comfychair.ui.components.generation.EmptySourcePicker
import sh.hnet.comfychair.ui.components.generation.GenerationControls
import sh.hnet.comfychair.ui.components.generation.GenerationOptionsSheet
import sh.hnet.comfychair.ui.components.generation.GenerationPreviewArea
import sh.hnet.comfychair.ui.components.generation.GenerationScreenEffects
import sh.hnet.comfychair.ui.components.generation.GenerationTopBar
import sh.hnet.comfychair.ui.components.generation.MaskTools
import sh.hnet.comfychair.ui.components.generation.PromptDock
import sh.hnet.comfychair.ui.components.generation.PromptPresetDialogs
import sh.hnet.comfychair.ui.components.generation.RecipeChips
import sh.hnet.comfychair.ui.components.generation.ReferenceSlot
import sh.hnet.comfychair.ui.components.generation.ResultMedia
import sh.hnet.comfychair.ui.components.generation.ScreenJobStatus
import sh.hnet.comfychair.ui.components.generation.SourcePickerState
import sh.hnet.comfychair.ui.components.generation.SourceResultSwitcher
import sh.hnet.comfychair.ui.components.generation.SourceSheet
import sh.hnet.comfychair.ui.components.generation.SourceToolbar
import sh.hnet.comfychair.ui.components.generation.MaskLabel
import sh.hnet.comfychair.ui.components.generation.ReferenceSlots
import sh.hnet.comfychair.ui.components.generation.ResultActionsMenu
import sh.hnet.comfychair.ui.components.generation.imageSendActions
import sh.hnet.comfychair.ui.components.generation.videoSendActions
import sh.hnet.comfychair.ui.components.generation.rememberJobSubmitter
import sh.hnet.comfychair.ui.components.generation.rememberOutputThumbnail
import sh.hnet.comfychair.ui.components.generation.rememberPromptInputState
import sh.hnet.comfychair.ui.components.generation.rememberSourcePickerState
import sh.hnet.comfychair.viewmodel.GenerationViewModel
import sh.hnet.comfychair.viewmodel.ImageToImageMode
import sh.hnet.comfychair.viewmodel.ImageToImageUiState
import sh.hnet.comfychair.viewmodel.ImageToImageViewMode
import sh.hnet.comfychair.viewmodel.ImageToImageViewModel
import sh.hnet.comfychair.viewmodel.PromptPresetViewModel
import sh.hnet.comfychair.viewmodel.nameWhile

/** Origin tag of a finished result. */
private const val RESULT_ORIGIN = "iti_result"
/** Origin tag of the source image. */
private const val SOURCE_ORIGIN = "iti_source"

/**
 * Image-to-image screen. The hero switches between the result ("preview") and
 * the source; in inpainting mode the source view shows the mask preview and
 * offers the mask editor, otherwise it shows the reference image slots.
 */
@Suppress("LongMethod") // single cohesive Compose screen root
@Composable
internal fun ImageToImageScreen(
    generationViewModel: GenerationViewModel,
    imageToImageViewModel: ImageToImageViewModel,
    onUseAsSource: (SourceTarget, suspend () -> SourceMedia?) -> Unit,
    presetViewModel: PromptPresetViewModel = viewModel(),
) {
    // The same owner id goes to the effects, the top bar, the job submitter, the controls and the
    // job status. It is also compared with queueState.executingOwnerId, so every one of these
    // calls must use this exact value.
    val ownerId = "IMAGE_TO_IMAGE"
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()

    // collectAsState recomposes on every new state value. sourceImage and previewImage are
    // snapshots of that value, used by the remember keys and null checks below.
    val uiState by imageToImageViewModel.uiState.collectAsState()
    val sourceImage = uiState.sourceImage
    val previewImage = uiState.previewImage
    val presetUiState by presetViewModel.uiState.collectAsState()
    // Queue state is global to JobRegistry, not per screen. Jobs of other screens show up here
    // too, which is why the checks below filter by ownerId.
    val queueState by JobRegistry.queueState.collectAsState()

    // This is non-null only while freeReferenceSlot finds a free slot in the current state. When
    // both slots are taken, every send action built below receives a null onUseAsReference.
    val onUseAsReference: ((Bitmap) -> Unit)? =
        if (imageToImageViewModel.freeReferenceSlot(uiState) != null) imageToImageViewModel::useAsReference else null

    // The effects get an onShowPreview callback that switches the hero to PREVIEW. This puts the
    // result view in front whenever the shared effects call it.
    GenerationScreenEffects(
        viewModel = imageToImageViewModel,
        generationViewModel = generationViewModel,
        presetViewModel = presetViewModel,
        screenType = ScreenType.IMAGE_TO_IMAGE,
        ownerId = ownerId,
        onShowPreview = { imageToImageViewModel.onViewModeChange(ImageToImageViewMode.PREVIEW) },
    )

    // Concurrency: whether the shared executor is running this screen's job,
    // or a job of this screen is waiting in the queue.
    val promptInputState = rememberPromptInputState()
    // This uses plain remember rather than rememberSaveable, so unlike maskPreview the open state
    // of the options sheet is not restored after the activity is recreated.
    val optionsOpen = remember { mutableStateOf(false) }
    // This is true only while the shared executor runs a job whose owner is exactly this screen's
    // id.
    val isExecutingHere = queueState.executingOwnerId == ownerId
    // This is forced to false while this screen's job executes. For example, with 3 earlier
    // outputs and a running job, it is false, so the result pane falls through to the single
    // previewImage branch.
    val hasMultipleOutputs = !isExecutingHere && uiState.generationOutputs.size > 1
    // This is also false while executing here, so a waiting job only counts when this screen isn't
    // the one running. It is used below to disable the results strip.
    val hasWaitingJob = !isExecutingHere && queueState.hasWaitingJob(ownerId)

    // Source picker sheet, shared by the source and the two reference slots.
    val sourcePickerState = rememberSourcePickerState()
    // 0 = source, 1 = reference slot 1, 2 = reference slot 2.
    val pickTarget = remember { mutableIntStateOf(0) }
    // The current name shown in the sheet follows pickTarget. After pickSource(…, 2), the sheet
    // shows reference slot 2's server name rather than the source's.
    SourceSheet(
        sourcePickerState,
        false,
        current = when (pickTarget.intValue) {
            // The slot's server name is passed through nameWhile together with the slot's bitmap,
            // as it stands. The same pattern is used for slot 2 and for the source.
            1 -> uiState.reference1Server.nameWhile(uiState.referenceImage1)
            2 -> uiState.reference2Server.nameWhile(uiState.referenceImage2)
            else -> uiState.sourceServer.nameWhile(uiState.sourceImage)
        },
        onDevice = remember(imageToImageViewModel, context) {
            { uri: Uri ->
                when (pickTarget.intValue) {
                    // A device image picked while the target is 1 goes to reference slot 1 only.
                    // The view mode is left unchanged.
                    1 -> imageToImageViewModel.onReferenceImage1Change(context, uri)
                    // Target 2 routes to reference slot 2. Any other value, including the default
                    // 0, falls to the source branch below.
                    2 -> imageToImageViewModel.onReferenceImage2Change(context, uri)
                    else -> {
                        // The source branch updates the source first, then switches the hero to
                        // SOURCE, so the user sees the image they just picked.
                        imageToImageViewModel.onSourceImageChange(context, uri)
                        // The view mode only changes for source picks. Reference picks keep
                        // whichever hero view is showing.
                        imageToImageViewModel.onViewModeChange(ImageToImageViewMode.SOURCE)
                    }
                }
            }
        },
        onServer = remember(imageToImageViewModel, context) {
            { name: String ->
                if (pickTarget.intValue == 1 || pickTarget.intValue == 2) {
                    // The slot number is passed through as is. This relies on the surrounding
                    // check that pickTarget is exactly 1 or 2.
                    imageToImageViewModel.onServerReferenceImage(pickTarget.intValue, context, name)
                } else {
                    // A server-side source pick mirrors the device path: it sets the source, then
                    // switches the view to SOURCE.
                    imageToImageViewModel.onServerSourceImage(context, name)
                    imageToImageViewModel.onViewModeChange(ImageToImageViewMode.SOURCE)
                }
            }
        },
    )

    // The inpainting source view toggles between the bare source and the mask
    // preview overlay; saveable so the choice survives configuration changes.
    var maskPreview by rememberSaveable { mutableStateOf(true) }

    // Opens images in the shared media viewer.
    val opener = LocalMediaViewer.current

    // This is keyed on the view model, so the submitter gets a stable suspend lambda across
    // recompositions. The lambda is only rebuilt if the view model instance changes.
    val prepareWorkflow = remember(imageToImageViewModel) { suspend { imageToImageViewModel.prepareWorkflow() } }

    // The submitter is invoked with a Boolean, as in submitter(false) below. describe builds the
    // job description from the positive prompt and the selected workflow, using an empty string
    // when no workflow is selected.
    val submitter = rememberJobSubmitter(
        generationViewModel = generationViewModel,
        ownerId = ownerId,
        prepare = prepareWorkflow,
        describe = { JobDescription(uiState.positivePrompt, uiState.selectedWorkflow.orEmpty()) },
        blockingHint = {
            // Inpainting needs a painted mask before it can run.
            R.string.hint_paint_mask.takeIf {
                // takeIf yields the hint resource id only when both conditions hold. Inpainting
                // with no mask gives R.string.hint_paint_mask; any other mode gives null, and
                // nothing blocks submission.
                uiState.mode == ImageToImageMode.INPAINTING && !imageToImageViewModel.hasMask()
            }
        },
    )

    // The column holds the top bar, the preview area, the prompt dock, the recipe chips and the
    // controls. The options sheet and the preset dialogs sit outside it at the root.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GenerationTopBar(
            route = MainRoute.ImageToImage,
            ownerId = ownerId,
            generationViewModel = generationViewModel,
        )

        // Image bitmaps of the source and the preview for the switcher.
        val sourceBitmap = remember(sourceImage) { sourceImage?.asImageBitmap() }
        // Keying remember on the bitmap instance means the conversion only runs again when the
        // view model publishes a different bitmap.
        val previewBitmap = remember(previewImage) { previewImage?.asImageBitmap() }

        // Thumbnail of the current output, only when there are several outputs.
        val currentOutput = uiState.generationOutputs.getOrNull(uiState.currentResultIndex)
        // getOrNull returns null when currentResultIndex is out of range, such as with an empty
        // output list. With one output or fewer, the thumbnail helper receives null.
        val thumbnail = rememberOutputThumbnail(if (hasMultipleOutputs) currentOutput else null)

        // The switcher shows the thumbnail for several outputs, otherwise the preview.
        val snapTarget = if (hasMultipleOutputs && thumbnail != null) thumbnail else previewBitmap

        // Everything inside this area is the hero: the tap target, the origin key for the media
        // viewer and the source/result switcher.
        GenerationPreviewArea {
            // Tapping the hero opens the shown image in the viewer.
            val heroClickable =
                (uiState.viewMode == ImageToImageViewMode.PREVIEW && uiState.previewImage != null && !isExecutingHere && !hasMultipleOutputs) ||
                    (uiState.viewMode == ImageToImageViewMode.SOURCE && uiState.sourceImage != null)
            // This is keyed on the whole uiState and the opener, so the lambda is rebuilt after
            // every state change and always reads current images. A result opens with its
            // filename, subfolder and type under RESULT_ORIGIN, while the source passes only
            // SOURCE_ORIGIN.
            val heroTap: () -> Unit = remember(uiState, opener) {
                {
                    // The tap acts on the current view mode. If the matching bitmap is null, let
                    // skips the call and the tap does nothing.
                    when (uiState.viewMode) {
                        ImageToImageViewMode.PREVIEW -> uiState.previewImage?.let {
                            opener.openImage(
                                it,
                                uiState.previewImageFilename,
                                uiState.previewImageSubfolder,
                                uiState.previewImageType,
                                RESULT_ORIGIN,
                            )
                        }
                        ImageToImageViewMode.SOURCE -> uiState.sourceImage?.let {
                            opener.openImage(it, originKey = SOURCE_ORIGIN)
                        }
                    }
                }
            }

            // The hero.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .heightIn(min = 150.dp)
                    .mediaOrigin(
                        key = if (uiState.viewMode == ImageToImageViewMode.PREVIEW) RESULT_ORIGIN else SOURCE_ORIGIN,
                        corner = 28.dp,
                    )
                    .background(MaterialTheme.colorScheme.surfaceContainer)
                    .clickable(enabled = heroClickable, onClick = heroTap),
                contentAlignment = Alignment.Center,
            ) {
                // The switcher's showSource flag is derived from the view model's view mode, and
                // its toggle writes the mode back. The view model therefore remains the one owner
                // of which side is shown.
                val isSourceView = uiState.viewMode == ImageToImageViewMode.SOURCE

                // The source and result slots receive inTransition. Toolbars, mask tools and
                // reference slots are drawn only when it is false, so only the images are drawn
                // while the switch is in transition.
                SourceResultSwitcher(
                    showSource = isSourceView,
                    onShowSourceChange = remember(imageToImageViewModel) {
                        { source: Boolean ->
                            imageToImageViewModel.onViewModeChange(
                                if (source) ImageToImageViewMode.SOURCE else ImageToImageViewMode.PREVIEW,
                            )
                        }
                    },
                    sourceThumb = sourceBitmap,
                    resultThumb = snapTarget,

                    source = { inTransition ->
                        val isInpaintMode = uiState.mode == ImageToImageMode.INPAINTING
                        val hasMask = uiState.maskPaths.isNotEmpty()

                        if (sourceImage != null) {
                            // The mask overlay appears only in inpainting mode with the saveable
                            // toggle on. It is drawn even when maskPaths is empty; in that case
                            // only the MaskLabel below is left out.
                            if (isInpaintMode && maskPreview) {
                                MaskPreview(
                                    bitmap = sourceImage,
                                    maskPaths = uiState.maskPaths,
                                    modifier = Modifier.fillMaxSize(),
                                )
                            } else {
                                // Without the overlay, the source is drawn cropped to fill the
                                // hero.
                                Image(
                                    bitmap = sourceImage.asImageBitmap(),
                                    contentDescription = stringResource(R.string.content_description_source_image),
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                        } else {
                            // With no source image, the empty picker targets slot 0, the source
                            // itself.
                            EmptySourcePicker(
                                onPick = remember(pickTarget) { { pickSource(sourcePickerState, pickTarget, 0) } },
                            )
                        }

                        if (!inTransition) {
                            // Source controls, with the mask tools in inpainting mode.
                            if (sourceImage != null) {
                                // Replacing also goes through slot 0, so the same sheet callbacks
                                // treat it as a new source and switch the view to SOURCE.
                                SourceToolbar(
                                    onReplace = remember(pickTarget) { { pickSource(sourcePickerState, pickTarget, 0) } },
                                    onRemove = imageToImageViewModel::clearSourceImage,
                                    maskTools = if (isInpaintMode) {
                                        // The mask visibility toggle flips the saveable
                                        // maskPreview flag. The editor is opened with the current
                                        // uiState and the source bitmap, which is known to be
                                        // non-null inside this branch.
                                        MaskTools(
                                            hasMask = hasMask,
                                            maskVisible = maskPreview,
                                            onToggleMaskVisible = { maskPreview = !maskPreview },
                                            onClearMask = imageToImageViewModel::clearMask,
                                            onEditMask = { openMaskEditor(context, uiState, imageToImageViewModel, sourceImage) },
                                        )
                                    } else null,
                                )
                                // The label needs inpainting mode, a visible overlay and at least
                                // one painted path, all three at once.
                                if (isInpaintMode && maskPreview && hasMask) {
                                    MaskLabel()
                                }
                            }
                            // Only the reference slots the workflow supports are shown.
                            if (!isInpaintMode) {
                                // listOfNotNull drops each slot whose capability flag is false. A
                                // workflow with only hasReferenceImage1 shows a single slot; one
                                // with neither shows an empty list.
                                ReferenceSlots(listOfNotNull(
                                    ReferenceSlot(
                                        image = uiState.referenceImage1,
                                        description = stringResource(R.string.content_description_reference_image_1),
                                        onPick = remember(pickTarget) { { pickSource(sourcePickerState, pickTarget, 1) } },
                                        onClear = imageToImageViewModel::onClearReferenceImage1,
                                    ).takeIf { uiState.capabilities.hasReferenceImage1 },
                                    ReferenceSlot(
                                        image = uiState.referenceImage2,
                                        description = stringResource(R.string.content_description_reference_image_2),
                                        onPick = remember(pickTarget) { { pickSource(sourcePickerState, pickTarget, 2) } },
                                        onClear = imageToImageViewModel::onClearReferenceImage2,
                                    ).takeIf { uiState.capabilities.hasReferenceImage2 },
                                ))
                            }
                        }
                    },

                    result = { inTransition ->
                        if (hasMultipleOutputs) {
                            // Several outputs: browse them in the results preview.
                            val outputs = uiState.generationOutputs
                            // The full-screen viewer is given the same onCurrentResultChange as
                            // the strip, so both paths report the selected result to the view
                            // model.
                            val outputViewer = rememberResultsViewer(
                                results = outputs,
                                onReturn = imageToImageViewModel::onCurrentResultChange,
                            )
                            // The strip is disabled while a job of this screen waits in the queue,
                            // though the hero pages stay visible.
                            ResultsPreview(
                                results = outputs,
                                currentIndex = uiState.currentResultIndex,
                                onCurrentIndexChange = imageToImageViewModel::onCurrentResultChange,
                                onOpenViewer = outputViewer,
                                stripEnabled = !hasWaitingJob,
                                heroOverlay = { output ->
                                    // The live preview belongs only to the output whose
                                    // filename it carries.
                                    key(output.id) {
                                        // The in-memory preview belongs only to the output whose
                                        // filename equals previewImageFilename. With outputs a.png
                                        // and b.png and a preview of b.png, only b's overlay gets
                                        // the bitmap; a's is null.
                                        val previewForOutput = uiState.previewImage.takeIf { output.filename == uiState.previewImageFilename }
                                        // When no matching preview exists, the bitmap is loaded
                                        // from the output. The remember keys rebuild this loader
                                        // when either the preview or the output changes.
                                        val loadBitmap = remember(previewForOutput, output) {
                                            suspend { previewForOutput ?: loadResultBitmap(output) }
                                        }
                                        // This is null when no reference slot is free. Otherwise
                                        // it launches in the screen's scope, loads the bitmap, and
                                        // hands it to useAsReference only when loading returns
                                        // non-null.
                                        val onRunImage: (() -> Unit)? = onUseAsReference?.let { useRef ->
                                            remember(scope, loadBitmap, useRef) {
                                                { scope.launch { loadBitmap()?.let(useRef) } }
                                            }
                                        }
                                        // The matching preview bitmap is passed as preloaded, so
                                        // this media can use it rather than needing a separate
                                        // load.
                                        val outputMedia = ResultMedia.output(output, galleryPrefix = "ComfyChair", preloaded = previewForOutput)
                                        // Video outputs get video send actions, which wrap the
                                        // loaded video in SourceMedia.Video. Image outputs share
                                        // loadBitmap with the use-as-reference action.
                                        val actions = if (output.isVideo) {
                                            videoSendActions(
                                                onUseAsSource = onUseAsSource,
                                                loadVideo = remember(output) { suspend { loadResultVideo(output)?.let { SourceMedia.Video(it) } } },
                                            )
                                        } else {
                                            imageSendActions(onUseAsSource = onUseAsSource, load = loadBitmap, onUseAsReference = onRunImage)
                                        }
                                        // 1-based position of this output in the list.
                                        val menuIndex = outputs.indexOf(output) + 1
                                        // indexOf finds the first equal output, and it gives -1
                                        // when none matches, so resultNumber would then be 0.
                                        ResultActionsMenu(media = outputMedia, sendActions = actions, resultNumber = menuIndex)
                                    }
                                },
                            ) { output, isCurrent ->
                                if (output.isVideo) {
                                    // The video hero receives whether this page is current and
                                    // whether the switcher is not in transition.
                                    ResultHeroVideo(output, isCurrent, !inTransition)
                                } else {
                                    // The same filename match as in the overlay decides whether an
                                    // image hero gets the in-memory preview or null.
                                    ResultHeroImage(
                                        output,
                                        uiState.previewImage.takeIf { output.filename == uiState.previewImageFilename },
                                    )
                                }
                            }
                        } else if (previewImage != null) {
                            // This branch shows a single result without the strip. It also covers
                            // the running-job case, because hasMultipleOutputs is false while
                            // executing here.
                            Image(
                                bitmap = previewImage.asImageBitmap(),
                                contentDescription = stringResource(R.string.content_description_preview),
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                            // The actions menu for the single preview is only built while this
                            // screen has no job executing.
                            if (!isExecutingHere) {
                                // The filename, subfolder and type taken from the state are passed
                                // with the bitmap, like the RESULT_ORIGIN viewer call above.
                                val media = ResultMedia.image(
                                    previewImage,
                                    uiState.previewImageFilename,
                                    uiState.previewImageSubfolder,
                                    uiState.previewImageType,
                                )
                                // No load is needed here: the suspend lambda returns the bitmap
                                // already held in state.
                                val loadBitmap = remember(previewImage) { suspend { previewImage } }
                                // Unlike the multi-output path, this passes previewImage directly
                                // without launching a coroutine. It is still null when no
                                // reference slot is free.
                                val onRunImage: (() -> Unit)? = onUseAsReference?.let { useRef ->
                                    remember(useRef, previewImage) { { useRef(previewImage) } }
                                }
                                ResultActionsMenu(
                                    media = media,
                                    sendActions = imageSendActions(onUseAsSource = onUseAsSource, load = loadBitmap, onUseAsReference = onRunImage),
                                )
                            }
                        } else {
                            // The result pane shows the empty state when there are neither
                            // multiple outputs nor a preview. ScreenJobStatus below is drawn after
                            // whichever branch ran.
                            EmptyResultState()
                        }
                        ScreenJobStatus(ownerId = ownerId, generationViewModel = generationViewModel)
                    },
                )
            }

        }

        // Prompt dock below the preview area.
        val displayPreview = uiState.previewImage ?: sourceImage
        // The dock's preview falls back to the source image when there is no result. Generate is
        // enabled by hasValidConfiguration and calls the submitter with false.
        PromptDock(
            state = uiState,
            onPositiveChange = imageToImageViewModel::onPositivePromptChange,
            onNegativeChange = imageToImageViewModel::onNegativePromptChange,
            preview = displayPreview,
            presetViewModel = presetViewModel,
            presetUiState = presetUiState,
            spellCheckEnabled = promptInputState.spellCheckEnabled,
            generateEnabled = imageToImageViewModel.hasValidConfiguration(),
            onGenerate = { submitter(false) },
        )

        // Recipe row.
        val variantIcon = uiState.workflowIcon
        // The mode and workflow callbacks are remembered per view model instance, so the group
        // list receives the same function references on each recomposition.
        RecipeChips(
            uiState = uiState,
            viewModel = imageToImageViewModel,
            icon = variantIcon,
            groups = uiState.workflowGroups(
                onModeChange = remember(imageToImageViewModel) { imageToImageViewModel::onModeChange },
                onWorkflowChange = remember(imageToImageViewModel) { imageToImageViewModel::onWorkflowChange },
            ),
        )

        // Controls row
        GenerationControls(
            hasValidConfiguration = imageToImageViewModel.hasValidConfiguration(),
            generationViewModel = generationViewModel,
            ownerId = ownerId,
            hasPositivePrompt = uiState.capabilities.hasPositivePrompt,
            isFetching = uiState.isFetching,
            showOptions = optionsOpen.value,
            onShowOptions = remember { { optionsOpen.value = true } },
            onGenerate = submitter,
            isUploading = uiState.isUploading,
            sourceEmpty = sourceImage == null,
        )
    }

    // Generation options sheet
    GenerationOptionsSheet(
        visible = optionsOpen.value,
        onDismiss = remember { { optionsOpen.value = false } },
        viewModel = imageToImageViewModel,
        uiState = uiState,
        callbacksFor = remember(imageToImageViewModel) {
            { callbacks: UnifiedCallbacks ->
                // Screen-specific callback on top of the shared ones.
                callbacks.copy(
                    onModeChange = imageToImageViewModel::onModeChange,
                    onSourceImageSelected = imageToImageViewModel::onSourceImageSelected,
                )
            }
        },
        toConfig = remember(uiState) {
            { callbacks: UnifiedCallbacks -> uiState.toBottomSheetConfig(callbacks) }
        },
    )

    // The preset dialogs receive the current positive prompt from the image-to-image state, not
    // from the preset state.
    PromptPresetDialogs(
        viewModel = presetViewModel,
        state = presetUiState,
        currentPrompt = uiState.positivePrompt,
    )
}

/**
 * This sets the slot before opening the sheet. The sheet's current name and its onDevice and
 * onServer callbacks all read pickTarget, so opening first would route the pick to the previous
 * slot.
 */
private fun pickSource(state: SourcePickerState, pickTarget: MutableIntState, slot: Int) {
    // 0 is the source, and 1 and 2 are the reference slots. Any other value is treated as the
    // source by the sheet callbacks.
    pickTarget.intValue = slot
    state.open()
}

/**
 * This takes its initial mask paths, brush size and eraser mode from the uiState snapshot passed
 * at tap time. The caller must supply a non-null source bitmap.
 */
private fun openMaskEditor(
    context: Context,
    uiState: ImageToImageUiState,
    imageToImageViewModel: ImageToImageViewModel,
    sourceImage: Bitmap,
) {
    // The holder is filled before the editor activity starts. Each edit callback first changes the
    // view model, then copies the view model's resulting mask paths back into the holder, so the
    // editor shows what the view model holds, such as the flipped paths after onInvertMask. onClearMask
    // pushes an empty list directly instead of reading back. Brush size and eraser mode go only to
    // the view model and are never copied back.
    MaskEditorStateHolder.initialize(
        sourceImage = sourceImage,
        initialPaths = uiState.maskPaths,
        initialBrushSize = uiState.brushSize,
        initialEraserMode = uiState.isEraserMode,
        onPathAdded = { path, isEraser, brushSize ->
            imageToImageViewModel.addMaskPath(path, isEraser, brushSize)
            MaskEditorStateHolder.updateMaskPaths(imageToImageViewModel.uiState.value.maskPaths)
        },
        onClearMask = {
            imageToImageViewModel.clearMask()
            MaskEditorStateHolder.updateMaskPaths(emptyList())
        },
        onInvertMask = {
            imageToImageViewModel.invertMask()
            MaskEditorStateHolder.updateMaskPaths(imageToImageViewModel.uiState.value.maskPaths)
        },
        onBrushSizeChange = { size ->
            imageToImageViewModel.onBrushSizeChange(size)
        },
        onEraserModeChange = { isEraser ->
            imageToImageViewModel.onEraserModeChange(isEraser)
        },
    )
    // The activity is started only after initialize, so the holder already holds the source, the
    // paths and the callbacks the editor relies on.
    context.startActivity(MaskEditorActivity.createIntent(context))
}
