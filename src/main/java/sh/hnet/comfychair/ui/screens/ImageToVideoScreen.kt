/*
 * Builds the screen that turns one source image into a video through the shared generation queue.
 * It reads ImageToVideoViewModel UI state, the prompt preset state and the global job queue state,
 * then lets the view mode pick the content: the source image with its picker and toolbar, or the
 * result. The result is a carousel when there are several outputs, and otherwise a decoded preview
 * bitmap, a video player or an empty state. Picking a source switches to SOURCE mode. Submitting
 * goes through rememberJobSubmitter, which calls prepareWorkflow and files the job under the owner
 * id "IMAGE_TO_VIDEO". The same id is checked against the queue to hide or limit the carousel
 * while this screen's job runs or waits.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import sh.hnet.comfychair.R
import sh.hnet.comfychair.model.ScreenType
import sh.hnet.comfychair.navigation.MainRoute
import sh.hnet.comfychair.queue.JobDescription
import sh.hnet.comfychair.queue.JobRegistry
import sh.hnet.comfychair.ui.components.LocalMediaViewer
import sh.hnet.comfychair.ui.components.ResultHeroImage
import sh.hnet.comfychair.ui.components.ResultHeroVideo
import sh.hnet.comfychair.ui.components.ResultsPreview
import sh.hnet.comfychair.ui.components.SourceMedia
import sh.hnet.comfychair.ui.components.SourceTarget
import sh.hnet.comfychair.ui.components.VideoPlayer
import sh.hnet.comfychair.ui.components.loadResultBitmap
import sh.hnet.comfychair.ui.components.mediaOrigin
import sh.hnet.comfychair.ui.components.rememberResultsViewer
import sh.hnet.comfychair.ui.components.config.singleWorkflowGroup
import sh.hnet.comfychair.ui.components.config.toBottomSheetConfig
import sh.hnet.comfychair.ui.components.generation.EmptyResultState
import sh.hnet.comfychair.ui.components.generation.EmptySourcePicker
import sh.hnet.comfychair.ui.components.generation.GenerationControls
import sh.hnet.comfychair.ui.components.generation.GenerationOptionsSheet
import sh.hnet.comfychair.ui.components.generation.GenerationPreviewArea
import sh.hnet.comfychair.ui.components.generation.GenerationScreenEffects
import sh.hnet.comfychair.ui.components.generation.GenerationTopBar
import sh.hnet.comfychair.ui.components.generation.PromptDock
import sh.hnet.comfychair.ui.components.generation.PromptPresetDialogs
import sh.hnet.comfychair.ui.components.generation.RecipeChips
import sh.hnet.comfychair.ui.components.generation.ResultActionsMenu
import sh.hnet.comfychair.ui.components.generation.ResultMedia
import sh.hnet.comfychair.ui.components.generation.ScreenJobStatus
import sh.hnet.comfychair.ui.components.generation.SourceSheet
import sh.hnet.comfychair.ui.components.generation.SourceResultSwitcher
import sh.hnet.comfychair.ui.components.generation.SourceToolbar
import sh.hnet.comfychair.ui.components.generation.WorkflowIcons
import sh.hnet.comfychair.ui.components.generation.rememberJobSubmitter
import sh.hnet.comfychair.ui.components.generation.rememberOutputThumbnail
import sh.hnet.comfychair.ui.components.generation.rememberPromptInputState
import sh.hnet.comfychair.ui.components.generation.rememberSourcePickerState
import sh.hnet.comfychair.ui.components.generation.rememberVideoFrame
import sh.hnet.comfychair.ui.components.generation.resultSendActions
import sh.hnet.comfychair.ui.components.generation.videoSendActions
import sh.hnet.comfychair.viewmodel.ContentType
import sh.hnet.comfychair.viewmodel.GenerationViewModel
import sh.hnet.comfychair.viewmodel.ImageToVideoViewMode
import sh.hnet.comfychair.viewmodel.ImageToVideoViewModel
import sh.hnet.comfychair.viewmodel.PromptPresetViewModel
import sh.hnet.comfychair.viewmodel.nameWhile

/**
 * Media origin key for the source image shown in SOURCE view mode; also used when the
 * source image is opened in the full-screen viewer.
 */
private const val SOURCE_ORIGIN = "itv_source"

/**
 * Media origin key for the generated video, shared by the inline player and the
 * full-screen viewer.
 */
private const val VIDEO_ORIGIN = "itv_video"

/**
 * Image to Video generation screen.
 */

@Composable
fun ImageToVideoScreen(
    generationViewModel: GenerationViewModel,
    imageToVideoViewModel: ImageToVideoViewModel,
    onUseAsSource: (SourceTarget, suspend () -> SourceMedia?) -> Unit,
    presetViewModel: PromptPresetViewModel = viewModel(),
) {
    // Context is passed to the view model when a device or server source is loaded, and to
    // readVideoSource when a video is sent onward.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Each collected flow triggers recomposition on change, so every value derived below is
    // recomputed from the latest snapshot rather than cached.
    val uiState by imageToVideoViewModel.uiState.collectAsState()
    val promptPresetUiState by presetViewModel.uiState.collectAsState()
    // JobRegistry is accessed statically, so this screen sees the same queue state as every other
    // generation screen; ownership is told apart only by owner id strings.
    val queueState by JobRegistry.queueState.collectAsState()

    // Shared generation screen wiring
    GenerationScreenEffects(
        viewModel = imageToVideoViewModel,
        generationViewModel = generationViewModel,
        presetViewModel = presetViewModel,
        screenType = ScreenType.IMAGE_TO_VIDEO,
        ownerId = "IMAGE_TO_VIDEO",
        onShowPreview = { imageToVideoViewModel.onViewModeChange(ImageToVideoViewMode.PREVIEW) },
    )

    // Local prompt input state
    val promptInputState = rememberPromptInputState()

    // Generation options bottom sheet visibility
    var showOptionsBottomSheet by remember { mutableStateOf(false) }

    // Check if this screen is executing in the queue system
    val currentExecutorId = queueState.executingOwnerId
    // The literal must match the ownerId given to GenerationScreenEffects, rememberJobSubmitter,
    // GenerationTopBar, ScreenJobStatus and GenerationControls, or this screen would not recognise
    // its own running job.
    val isExecutingInQueue = currentExecutorId == "IMAGE_TO_VIDEO"
    // The carousel is used only with more than one output and no job of this screen running. For
    // example, 3 outputs while executing gives false, so the single-result view (preview bitmap or
    // player) shows the live job instead.
    val hasMultipleOutputs = uiState.generationOutputs.size > 1 && !isExecutingInQueue

    // Check if there's a waiting job in the queue for this screen.
    // Used to hide the carousel while such a job waits.
    val hasQueuedJob = !isExecutingInQueue && queueState.hasWaitingJob("IMAGE_TO_VIDEO")

    // Current results
    val currentVideoUri = uiState.currentVideoUri
    // Local copies of state fields allow the null checks below to smart-cast them inside this
    // composition pass.
    val sourceImage = uiState.sourceImage
    val previewBitmap = uiState.previewBitmap

    // Tracks whether the lifecycle is resumed, so playback only runs while resumed
    val isResumed = androidx.compose.runtime.remember { mutableStateOf(true) }
    // Keyed on lifecycleOwner, so a new owner disposes the old registration and registers a fresh
    // observer.
    DisposableEffect(lifecycleOwner) {
        // The target state of the event decides playback. ON_PAUSE targets STARTED, which gives
        // false; ON_RESUME targets RESUMED, which gives true. Both players below require this flag
        // to be true.
        val observer = LifecycleEventObserver { _, event ->
            isResumed.value = event.targetState.isAtLeast(Lifecycle.State.RESUMED)
        }
        // An observer added to a lifecycle receives the events that bring it up to the current
        // state, so isResumed catches up even though it starts as true.
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect must end with a DisposableEffectResult; this value is what Compose runs
        // when the effect leaves composition or lifecycleOwner changes.
        ImageToVideoObserverDisposable(lifecycleOwner, observer)
    }

    // State for source image picker
    val sourcePickerState = rememberSourcePickerState()

    // Name of the selected source, shown in the source sheet
    val activeSource = uiState.sourceServer.nameWhile(uiState.sourceImage)

    // The picker is image-only (video = false). Both callbacks switch to SOURCE mode after
    // loading, so the newly chosen image is what the user sees next.
    SourceSheet(
        state = sourcePickerState,
        video = false,
        current = activeSource,
        onDevice = { uri ->
            imageToVideoViewModel.onSourceImageChange(context, uri)
            imageToVideoViewModel.onViewModeChange(ImageToVideoViewMode.SOURCE) // Show source after setting
        },
        onServer = { name ->
            imageToVideoViewModel.onServerSourceImage(context, name)
            imageToVideoViewModel.onViewModeChange(ImageToVideoViewMode.SOURCE) // Show source after setting
        },
    )

    // Read once during composition and captured by the click handler, which opens either the video
    // or the source image full screen.
    val mediaViewer = LocalMediaViewer.current

    // Submit a job to the queue
    val onGenerate =
        rememberJobSubmitter(
            generationViewModel = generationViewModel,
            ownerId = "IMAGE_TO_VIDEO",
            prepare = remember(imageToVideoViewModel) { suspend { imageToVideoViewModel.prepareWorkflow() } },
            contentType = ContentType.VIDEO,
            describe = { JobDescription(uiState.positivePrompt, uiState.selectedWorkflow) },
        )

    // The column stacks top bar, preview area, prompt dock, recipe chips and controls. The options
    // sheet and preset dialogs are emitted after it, outside the column.
    Column(
        modifier =
            Modifier
                .fillMaxSize(),
    ) {
        // Top bar
        GenerationTopBar(route = MainRoute.ImageToVideo, ownerId = "IMAGE_TO_VIDEO", generationViewModel = generationViewModel)

        // Remembered image bitmaps for the source and the preview
        val sourceImageBitmap = remember(sourceImage) { sourceImage?.asImageBitmap() }
        // Keyed on the bitmap instance, so the conversion runs again only when the view model
        // publishes a new preview bitmap.
        val generatedImageBitmap = remember(previewBitmap) { previewBitmap?.asImageBitmap() }

        // Thumbnail of the current result, or a frame of the single video
        val currentOutput = uiState.generationOutputs.getOrNull(uiState.currentResultIndex)
        // Passing null when there is a single output skips thumbnail work; the video frame below
        // covers that case instead.
        val resultThumbnail = rememberOutputThumbnail(if (hasMultipleOutputs) currentOutput else null)
        // Mirrors the line above: a frame is extracted only for the single-video case, at a 180.dp
        // size. The fallback chain then gives, for example, a single video with no preview bitmap
        // the frame as its result thumbnail.
        val videoFrame = rememberVideoFrame(currentVideoUri.takeIf { !hasMultipleOutputs }, 180.dp)

        // Prefer the decoded preview; otherwise the result thumbnail or the video frame.
        val displayBitmap = generatedImageBitmap ?: (if (hasMultipleOutputs) resultThumbnail else videoFrame)

        // Video/Image display area
        GenerationPreviewArea {
            // The source origin is set only while the source is shown.
            val areaModifier =
                Modifier
                    .fillMaxSize()
                    .heightIn(min = 150.dp)
                    .mediaOrigin(
                        if (uiState.viewMode ==
                            ImageToVideoViewMode.SOURCE
                        ) {
                            // The same key is passed to openImage in the click handler, so the
                            // full-screen viewer and this area refer to one origin.
                            SOURCE_ORIGIN
                        } else {
                            // In PREVIEW mode the area sets no origin; the single-video
                            // VideoPlayer supplies VIDEO_ORIGIN itself, with the same 28.dp
                            // corner.
                            null
                        },
                        28.dp,
                    ).background(MaterialTheme.colorScheme.surfaceContainer)

            // Tapping opens the video or the source image in the full-screen viewer.
            val showPlayer = (uiState.viewMode == ImageToVideoViewMode.PREVIEW && currentVideoUri != null && !hasMultipleOutputs) ||
                (uiState.viewMode == ImageToVideoViewMode.SOURCE && uiState.sourceImage != null)

            // Clicks are enabled only under showPlayer. In PREVIEW with several outputs this is
            // false, and opening is left to the carousel's onOpenViewer.
            Box(
                modifier =
                    areaModifier.clickable(
                        enabled = showPlayer,
                        onClick = {
                            when (uiState.viewMode) {
                                // currentVideoUri is checked again here because the lambda runs
                                // later, at click time. If a preview bitmap and a video URI both
                                // exist, the click still opens the video.
                                ImageToVideoViewMode.PREVIEW ->
                                    currentVideoUri?.let {
                                        // The video opens in the viewer under VIDEO_ORIGIN, the
                                        // key also given to the inline VideoPlayer.
                                        mediaViewer.openVideo(it, VIDEO_ORIGIN)
                                    }
                                // uiState is read when the click happens, so a source cleared
                                // after composition simply results in no viewer opening.
                                ImageToVideoViewMode.SOURCE ->
                                    uiState.sourceImage?.let {
                                        // The source bitmap is handed straight to the viewer under
                                        // SOURCE_ORIGIN.
                                        mediaViewer.openImage(it, originKey = SOURCE_ORIGIN)
                                    }
                            }
                        },
                    ),
                contentAlignment = Alignment.Center,
                content = {
                    // Decide which view to present.
                    val isSourceView = uiState.viewMode == ImageToVideoViewMode.SOURCE

                    SourceResultSwitcher(
                        showSource = isSourceView,
                        onShowSourceChange = { source ->
                            imageToVideoViewModel.onViewModeChange(
                                if (source) {
                                    // Choosing the source side of the switcher maps the boolean to
                                    // SOURCE mode; the view model owns the mode, so the change
                                    // arrives back through uiState.
                                    ImageToVideoViewMode.SOURCE
                                } else {
                                    // Any other choice maps to PREVIEW, the only other mode this
                                    // screen handles.
                                    ImageToVideoViewMode.PREVIEW
                                },
                            )
                        },
                        sourceThumb = sourceImageBitmap,
                        resultThumb = displayBitmap,
                        source = { inTransition ->
                            // Show source image panel
                            val hasImageSource = sourceImage != null
                            if (hasImageSource) {
                                // The source fills the area with Crop scaling, so an image whose
                                // aspect ratio differs from the area is trimmed at the edges, not
                                // letterboxed.
                                Image(
                                    bitmap = sourceImage.asImageBitmap(),
                                    contentDescription = stringResource(R.string.content_description_source_image),
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )

                                // Hide the source toolbar while the views are switching
                                if (!inTransition) {
                                    // Replace reopens the same picker sheet. Remove clears the
                                    // image through the view model; the next composition then
                                    // shows EmptySourcePicker and GenerationControls receives
                                    // sourceEmpty = true.
                                    SourceToolbar(
                                        onReplace = sourcePickerState::open,
                                        onRemove = imageToVideoViewModel::clearSourceImage,
                                    )
                                }
                            } else {
                                // No source - show empty state with source picker
                                EmptySourcePicker(onPick = sourcePickerState::open)
                            }
                        },
                        result = { inTransition ->
                            // Show generated media: results carousel, bitmap preview, or video
                            if (hasMultipleOutputs) {
                                // Multiple outputs: the carousel is hidden while a job for this
                                // screen waits in the queue.
                                val outputs = uiState.generationOutputs

                                // The viewer callback is built from the full output list and the
                                // index-change callback, so moving between results in the viewer
                                // can update currentResultIndex.
                                val viewer =
                                    rememberResultsViewer(
                                        outputs,
                                        imageToVideoViewModel::onCurrentResultChange)

                                // find returns the first output flagged as video. For [image,
                                // videoA, videoB] it is videoA, and only that hero receives
                                // currentVideoUri as preloadedUri.
                                val latestVideo = outputs.find { it.isVideo }
                                // The index can point past the list; currentOutput above is read
                                // with getOrNull, which yields null in that case.
                                val idx = uiState.currentResultIndex

                                // The strip is disabled while a job for this screen waits in the
                                // queue (hasQueuedJob), though the current results stay visible.
                                ResultsPreview(
                                    results = outputs,
                                    currentIndex = idx,
                                    onCurrentIndexChange = imageToVideoViewModel::onCurrentResultChange,
                                    onOpenViewer = viewer,
                                    stripEnabled = !hasQueuedJob,
                                    heroOverlay = { output ->
                                        key(output.id) {
                                            // key(output.id) scopes the remembered loader below to
                                            // each output, so carousel paging cannot hand one
                                            // output's loader to another. resultNumber is indexOf
                                            // + 1, so the third output shows 3; equal outputs
                                            // would all get the first matching position.
                                            ResultActionsMenu(
                                                media =
                                                    ResultMedia.output(
                                                        output,
                                                        "ComfyChair_ITV"),
                                                sendActions =
                                                    resultSendActions(
                                                        onUseAsSource = onUseAsSource,
                                                        output = output,
                                                        loadImage =
                                                            remember(output) {
                                                                // Remembered per output so the suspend lambda stays
                                                                // stable across recompositions; the bitmap is loaded
                                                                // only when a send action runs.
                                                                suspend { loadResultBitmap(output) }
                                                            }),
                                                resultNumber = outputs.indexOf(output) + 1)
                                        }
                                    },

                                    // Only the latest video gets the current video URI.
                                    hero = { output, isCurrent ->
                                        when {
                                            // Video heroes play only when the lifecycle is resumed
                                            // and the switcher is not animating; non-video outputs
                                            // fall through to a static image hero.
                                            output.isVideo ->
                                                ResultHeroVideo(
                                                    output = output,
                                                    isCurrent = isCurrent,
                                                    isActive = isResumed.value && !inTransition,
                                                    preloadedUri = if (output == latestVideo) currentVideoUri else null,
                                                )

                                            else -> ResultHeroImage(output)
                                        }
                                    })
                            } else {
                                when {
                                    // Order of branches sets the priority: a decoded preview
                                    // bitmap hides the player even when a video URI already
                                    // exists.
                                    previewBitmap != null -> {
                                        // Show decoded bitmap
                                        Image(
                                            bitmap = previewBitmap.asImageBitmap(),
                                            contentDescription = stringResource(R.string.content_description_preview),
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Crop,
                                        )
                                    }

                                    // Show video player when available
                                    currentVideoUri != null -> {
                                        // This branch is reached only without multiple outputs, so
                                        // videoFrame is the single-video frame here and serves as
                                        // the player's placeholder until playback shows.
                                        VideoPlayer(
                                            uri = currentVideoUri,
                                            modifier = Modifier.fillMaxSize(),
                                            isActive = isResumed.value && !inTransition,
                                            placeholder = videoFrame?.asAndroidBitmap(),
                                            originKey = VIDEO_ORIGIN,
                                            originCorner = 28.dp,
                                        )
                                        // Same actions menu as the carousel, built from the URI
                                        // instead of an output entry and with no result number.
                                        ResultActionsMenu(
                                            media = ResultMedia.video(currentVideoUri, "ComfyChair_ITV"),
                                            sendActions =
                                                videoSendActions(
                                                    onUseAsSource = onUseAsSource,
                                                    loadVideo =
                                                        remember(context, currentVideoUri) {
                                                            // remember is keyed on context and URI, so a new
                                                            // video gets a new loader; reading happens only when
                                                            // a send action invokes it.
                                                            suspend { readVideoSource(context, currentVideoUri) }
                                                        },
                                                ),
                                        )
                                    }

                                    else -> {
                                        // Initial empty state
                                        EmptyResultState()
                                    }
                                }
                            }
                            // Overlay the job status for this screen.
                            ScreenJobStatus(ownerId = "IMAGE_TO_VIDEO", generationViewModel = generationViewModel)
                        },
                    )
                },
            )
        }

        // Prompt fields
        PromptDock(
            state = uiState,
            onPositiveChange = imageToVideoViewModel::onPositivePromptChange,
            onNegativeChange = imageToVideoViewModel::onNegativePromptChange,
            preview = uiState.previewBitmap ?: sourceImage,
            presetViewModel = presetViewModel,
            presetUiState = promptPresetUiState,
            spellCheckEnabled = promptInputState.spellCheckEnabled,
            generateEnabled = imageToVideoViewModel.hasValidConfiguration(),
            onGenerate = { onGenerate(false) },
        )

        // The only chip group is built from the available workflows; selecting one calls
        // onWorkflowChange, which also supplies the workflow named in the job description.
        RecipeChips(
            uiState = uiState,
            viewModel = imageToVideoViewModel,
            icon = WorkflowIcons.default,
            groups = singleWorkflowGroup(uiState.availableWorkflows, imageToVideoViewModel::onWorkflowChange),
        )

        // Receives onGenerate unchanged, while PromptDock always calls it with false.
        // hasValidConfiguration is evaluated again here on each recomposition, not shared with
        // PromptDock's value.
        GenerationControls(
            hasValidConfiguration = imageToVideoViewModel.hasValidConfiguration(),
            generationViewModel = generationViewModel,
            ownerId = "IMAGE_TO_VIDEO",
            hasPositivePrompt = uiState.capabilities.hasPositivePrompt,
            isFetching = uiState.isFetching,
            showOptions = showOptionsBottomSheet,
            onShowOptions = { showOptionsBottomSheet = true },
            onGenerate = onGenerate,
            isUploading = uiState.isUploading,
            sourceEmpty = sourceImage == null,
        )
    }

    // Generation options bottom sheet
    GenerationOptionsSheet(
        visible = showOptionsBottomSheet,
        onDismiss = { showOptionsBottomSheet = false },
        viewModel = imageToVideoViewModel,
        uiState = uiState,
        toConfig = { callbacks -> uiState.toBottomSheetConfig(callbacks) },
    )

    // Prompt preset dialogs
    PromptPresetDialogs(
        viewModel = presetViewModel,
        state = promptPresetUiState,
        currentPrompt = uiState.positivePrompt,
    )
}
