/*
 * Composes the video-to-video generation screen from three state flows: the screen's view model
 * state, the prompt preset state, and the global job queue from JobRegistry. It reads the queue to
 * tell whether a job owned by "VIDEO_TO_VIDEO" is running or waiting, and those flags decide how
 * results are shown. A central preview box switches between a source pane and a result pane. The
 * source pane plays the picked video or offers a picker. The result pane shows an accordion of
 * several outputs, a live preview bitmap, the current video, or an empty state. The prompt dock,
 * recipe chips, controls, options sheet and preset dialogs sit around it, and all of them share
 * the same "VIDEO_TO_VIDEO" owner id string, which must match everywhere for job tracking to line
 * up.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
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
import sh.hnet.comfychair.ui.components.SourceMedia
import sh.hnet.comfychair.ui.components.SourceTarget
import sh.hnet.comfychair.ui.components.VideoPlayer
import sh.hnet.comfychair.ui.components.loadResultBitmap
import sh.hnet.comfychair.ui.components.config.singleWorkflowGroup
import sh.hnet.comfychair.ui.components.config.toBottomSheetConfig
import sh.hnet.comfychair.ui.components.generation.EmptyResultState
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
import sh.hnet.comfychair.ui.components.generation.SourceResultSwitcher
import sh.hnet.comfychair.ui.components.generation.SourceSheet
import sh.hnet.comfychair.ui.components.generation.SourceToolbar
import sh.hnet.comfychair.ui.components.generation.EmptySourcePicker
import sh.hnet.comfychair.ui.components.generation.WorkflowIcons
import sh.hnet.comfychair.ui.components.generation.rememberJobSubmitter
import sh.hnet.comfychair.ui.components.generation.rememberOutputThumbnail
import sh.hnet.comfychair.ui.components.generation.rememberPromptInputState
import sh.hnet.comfychair.ui.components.generation.rememberSourcePickerState
import sh.hnet.comfychair.ui.components.generation.rememberVideoFrame
import sh.hnet.comfychair.ui.components.generation.resultSendActions
import sh.hnet.comfychair.ui.components.generation.videoSendActions
import sh.hnet.comfychair.ui.components.rememberResultsViewer
import sh.hnet.comfychair.ui.components.ResultsPreview
import sh.hnet.comfychair.viewmodel.ContentType
import sh.hnet.comfychair.viewmodel.GenerationViewModel
import sh.hnet.comfychair.viewmodel.PromptPresetViewModel
import sh.hnet.comfychair.viewmodel.VideoToVideoViewMode
import sh.hnet.comfychair.viewmodel.VideoToVideoViewModel
import sh.hnet.comfychair.viewmodel.nameWhile

/**
 * Each origin key is passed both to mediaViewer.openVideo and to the matching VideoPlayer's
 * originKey, so the fullscreen open and the inline player use the same string; changing one
 * without the other splits them apart.
 */
private const val SOURCE_ORIGIN = "v2v_source"
private const val VIDEO_ORIGIN = "v2v_video"

/**
 * onUseAsSource takes a target and a suspend loader returning a nullable SourceMedia; it is handed
 * unchanged to resultSendActions and videoSendActions, so results can be sent to other screens
 * without loading their media up front.
 */
@Composable
fun VideoToVideoScreen(
    generationViewModel: GenerationViewModel,
    videoToVideoViewModel: VideoToVideoViewModel,
    onUseAsSource: (SourceTarget, suspend () -> SourceMedia?) -> Unit,
    presetViewModel: PromptPresetViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // collectAsState turns each StateFlow into Compose state, so any emission from the view model,
    // the preset view model or the shared queue recomposes the whole screen.
    val uiState by videoToVideoViewModel.uiState.collectAsState()
    val presetState by presetViewModel.uiState.collectAsState()
    val queueState by JobRegistry.queueState.collectAsState()

    // Shared generation side effects are registered under this screen's owner id; when they ask to
    // show the preview, the view mode is switched to PREVIEW so the result pane becomes visible.
    GenerationScreenEffects(
        viewModel = videoToVideoViewModel,
        generationViewModel = generationViewModel,
        presetViewModel = presetViewModel,
        screenType = ScreenType.VIDEO_TO_VIDEO,
        ownerId = "VIDEO_TO_VIDEO",
        onShowPreview = { videoToVideoViewModel.onViewModeChange(VideoToVideoViewMode.PREVIEW) }
    )

    val inputState = rememberPromptInputState()

    // Local flag for the options sheet: GenerationControls sets it to true through onShowOptions
    // and the sheet's onDismiss resets it, so only those two paths change it.
    var showOptions by remember { mutableStateOf(false) }

    // The accordion appears only when this screen is not executing a job and there is more than
    // one output. For example, three outputs while idle show the accordion, but while a job from
    // this screen runs the single-result path is used, so the live preview bitmap can show.
    // waitingHere is true only for a job from this screen that is queued but not yet executing.
    val executingOnThis = queueState.executingOwnerId == "VIDEO_TO_VIDEO"
    val showAccordion = !executingOnThis && uiState.generationOutputs.size > 1
    val waitingHere = !executingOnThis && queueState.hasWaitingJob("VIDEO_TO_VIDEO")
    val currentVideoUri = uiState.currentVideoUri
    val sourceVideoUri = uiState.sourceVideoUri
    val sourceFrame = uiState.sourceFrame
    val previewBitmap = uiState.previewBitmap

    // Players only run while this screen is at least resumed
    var isScreenResumed by remember { mutableStateOf(true) }
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
    // removed in onDispose. The event's target state drives the flag: ON_PAUSE targets STARTED and
    // sets it to false, and ON_RESUME targets RESUMED and sets it to true. Adding the observer
    // replays events up to the current state, which corrects the initial true value if the screen
    // is not yet resumed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            isScreenResumed = event.targetState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Source-video picker
    val sourcePickerState = rememberSourcePickerState()
    // The result is what SourceSheet receives as its current selection.
    val activeSource = uiState.sourceServer.nameWhile(uiState.sourceVideoUri)

    // The picker sheet is opened from the source toolbar and from the empty-source picker through
    // sourcePickerState::open. A device pick goes to onSourceVideoChange and a server pick to
    // onServerSourceVideo, both with the context so the view model can read the media.
    SourceSheet(
        state = sourcePickerState,
        video = true,
        current = activeSource,
        onDevice = { videoToVideoViewModel.onSourceVideoChange(context, it) },
        onServer = { videoToVideoViewModel.onServerSourceVideo(context, it) }
    )

    // In-app viewer used to open the source or result video fullscreen
    val mediaViewer = LocalMediaViewer.current

    // Generate semantics descriptions using string resources
    val sourceVideoDescription = stringResource(R.string.content_description_source_video)

    // Submits a generation job for this screen
    val jobSubmitter = rememberJobSubmitter(
        generationViewModel = generationViewModel,
        ownerId = "VIDEO_TO_VIDEO",
        prepare = videoToVideoViewModel::prepareWorkflow,
        contentType = ContentType.VIDEO,
        describe = { JobDescription(uiState.positivePrompt, uiState.selectedWorkflow) }
    )

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        GenerationTopBar(
            route = MainRoute.VideoToVideo,
            ownerId = "VIDEO_TO_VIDEO",
            generationViewModel = generationViewModel
        )

        // Both conversions are remembered per bitmap instance, so asImageBitmap runs again only
        // when the view model emits a different bitmap object.
        val sourceFrameImage = remember(sourceFrame) { sourceFrame?.asImageBitmap() }
        val bottomPreviewBitmap = remember(previewBitmap) { previewBitmap?.asImageBitmap() }

        // Output currently selected in the results accordion
        val currentGenOutput = uiState.generationOutputs.getOrNull(uiState.currentResultIndex)

        // Result fallback frame: the selected output's thumbnail in accordion
        // mode, otherwise a frame of the current video
        val currentOutputThumb = rememberOutputThumbnail(
            currentGenOutput.takeIf { showAccordion }
        )
        // Through takeIf, the output-thumbnail helper gets a value only in accordion mode and the
        // video-frame helper only outside it, so at any moment only one of them receives a
        // non-null input.
        val preparedVideoFrame = rememberVideoFrame(
            currentVideoUri.takeIf { !showAccordion },
            180.dp
        )
        // A live preview bitmap always wins. Without one, the fallback follows the mode: with the
        // accordion shown and no preview, the selected output's thumbnail is used, and otherwise
        // the frame taken from the current video is used.
        val previewFallback = bottomPreviewBitmap
            ?: if (showAccordion) currentOutputThumb else preparedVideoFrame

        // Tapping the box opens the visible video fullscreen. Which video it opens depends on the
        // view mode, and the tap is enabled only when that mode has a video to open.
        GenerationPreviewArea {
            // Preview box
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .heightIn(min = 150.dp)
                    .background(MaterialTheme.colorScheme.surfaceContainer)
                    .clickable(
                        enabled = when (uiState.viewMode) {
                            // Tapping the box is disabled while the accordion is shown. There,
                            // results are opened through the results viewer instead.
                            VideoToVideoViewMode.PREVIEW ->
                                currentVideoUri != null && !showAccordion
                            // In source mode a tap is allowed whenever a source video is set,
                            // regardless of the accordion.
                            VideoToVideoViewMode.SOURCE -> sourceVideoUri != null
                        },
                        onClick = {
                            when (uiState.viewMode) {
                                // The null checks repeat the enabled condition because enabled and
                                // onClick are evaluated separately; in PREVIEW mode the accordion
                                // case is already excluded by enabled.
                                VideoToVideoViewMode.PREVIEW ->
                                    if (currentVideoUri != null) {
                                        mediaViewer.openVideo(currentVideoUri, VIDEO_ORIGIN)
                                    }
                                VideoToVideoViewMode.SOURCE ->
                                    if (sourceVideoUri != null) {
                                        mediaViewer.openVideo(sourceVideoUri, SOURCE_ORIGIN)
                                    }
                            }
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Switches between the source pane and the result pane
                val isSourceMode = uiState.viewMode == VideoToVideoViewMode.SOURCE

                // Pane switches are written back through onViewModeChange, so uiState.viewMode
                // stays the only record of which pane is shown. The switcher passes playerPaused
                // into both pane lambdas so playback can stop during the transition.
                SourceResultSwitcher(
                    showSource = isSourceMode,
                    onShowSourceChange = { showSource ->
                        videoToVideoViewModel.onViewModeChange(
                            if (showSource) VideoToVideoViewMode.SOURCE
                            else VideoToVideoViewMode.PREVIEW
                        )
                    },
                    sourceThumb = sourceFrameImage,
                    resultThumb = previewFallback,
                    source = { playerPaused ->
                        if (sourceVideoUri != null) {
                            // Plays only while the screen is resumed and the
                            // panes are not switching
                            VideoPlayer(
                                uri = sourceVideoUri,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .semantics { contentDescription = sourceVideoDescription },
                                isActive = isScreenResumed && !playerPaused,
                                placeholder = sourceFrame,
                                originKey = SOURCE_ORIGIN,
                                originCorner = 28.dp
                            )
                            // The toolbar is only composed while the player is not paused, so
                            // replace and remove cannot be tapped while the panes are switching.
                            if (!playerPaused) {
                                // Toolbar, hidden while the panes are switching
                                SourceToolbar(
                                    onReplace = sourcePickerState::open,
                                    onRemove = videoToVideoViewModel::clearSourceVideo,
                                    isVideo = true
                                )
                            }
                        } else {
                            // Empty state - tap opens the picker
                            EmptySourcePicker(
                                onPick = sourcePickerState::open,
                                isVideo = true
                            )
                        }
                    },
                    result = { playerPaused ->
                        // Several outputs are browsed in the results accordion;
                        // otherwise the preview image or the current video is shown
                        if (showAccordion) {
                            // Outputs are read again from uiState here; in this branch there are
                            // at least two, because showAccordion requires more than one.
                            val outputs = uiState.generationOutputs
                            // When the fullscreen results viewer returns, its index is passed to
                            // onCurrentResultChange, so the accordion reopens on the result last
                            // viewed.
                            val viewer = rememberResultsViewer(
                                results = outputs,
                                onReturn = videoToVideoViewModel::onCurrentResultChange
                            )
                            // The first video output plays the current video URI
                            val primaryVideo = outputs.firstOrNull { it.isVideo }
                            // While a job from this screen waits in the queue, the accordion's
                            // strip is disabled.
                            ResultsPreview(
                                results = outputs,
                                currentIndex = uiState.currentResultIndex,
                                onCurrentIndexChange = videoToVideoViewModel::onCurrentResultChange,
                                onOpenViewer = viewer,
                                stripEnabled = !waitingHere,
                                heroOverlay = { output ->
                                    key(output.id) {
                                        // key(output.id) ties each overlay menu's remembered state
                                        // to one output, so the menus do not carry state across
                                        // when the hero changes. resultNumber is the 1-based
                                        // position found with indexOf.
                                        ResultActionsMenu(
                                            media = ResultMedia.output(
                                                output, "ComfyChair_V2V"
                                            ),
                                            sendActions = resultSendActions(
                                                onUseAsSource,
                                                output,
                                                { loadResultBitmap(output) }
                                            ),
                                            resultNumber = outputs.indexOf(output) + 1
                                        )
                                    }
                                },
                                hero = { output, active ->
                                    if (output.isVideo) {
                                        // A video hero plays only while the screen is resumed and
                                        // the panes are not switching; isCurrent marks the hero
                                        // the accordion currently focuses on.
                                        ResultHeroVideo(
                                            output = output,
                                            isCurrent = active,
                                            isActive = isScreenResumed &&
                                                !playerPaused,
                                            preloadedUri =
                                                output.takeIf {
                                                    // Only the first video output, taken from
                                                    // outputs.firstOrNull, receives currentVideoUri as
                                                    // preloadedUri; every other output gets null from
                                                    // the takeIf chain.
                                                    it == primaryVideo
                                                }?.let { currentVideoUri }
                                        )
                                    } else {
                                        // Non-video outputs in the accordion are shown as still
                                        // images.
                                        ResultHeroImage(output = output)
                                    }
                                }
                            )
                        } else if (previewBitmap != null) {
                            // Outside accordion mode, a preview bitmap takes priority over the
                            // current video, so live progress frames replace the player while a
                            // job streams previews.
                            Image(
                                bitmap = previewBitmap.asImageBitmap(),
                                contentDescription = stringResource(R.string.content_description_preview),
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        } else if (currentVideoUri != null) {
                            // The prepared frame, requested only outside accordion mode, is
                            // converted back to an Android bitmap to serve as the player's
                            // placeholder until playback starts.
                            VideoPlayer(
                                uri = currentVideoUri,
                                modifier = Modifier.fillMaxSize(),
                                isActive = isScreenResumed && !playerPaused,
                                placeholder = preparedVideoFrame?.asAndroidBitmap(),
                                originKey = VIDEO_ORIGIN,
                                originCorner = 28.dp
                            )
                            // Save and share actions use the current video URI under the
                            // "ComfyChair_V2V" name, the same name the accordion menus use. The
                            // send actions read the video lazily through readVideoSource only when
                            // the user picks one.
                            ResultActionsMenu(
                                media = ResultMedia.video(
                                    currentVideoUri, "ComfyChair_V2V"
                                ),
                                sendActions = videoSendActions(
                                    onUseAsSource,
                                    { readVideoSource(context, currentVideoUri) }
                                )
                            )
                        } else {
                            // Reached when there is no accordion, no preview bitmap and no current
                            // video.
                            EmptyResultState()
                        }

                        ScreenJobStatus("VIDEO_TO_VIDEO", generationViewModel)
                    }
                )
            }
        }

        // The dock preview prefers the live preview bitmap and falls back to the source frame. Its
        // generate button calls jobSubmitter with false and is enabled by the same
        // hasValidConfiguration check the controls use.
        PromptDock(
            state = uiState,
            onPositiveChange = videoToVideoViewModel::onPositivePromptChange,
            onNegativeChange = videoToVideoViewModel::onNegativePromptChange,
            preview = previewBitmap ?: sourceFrame,
            presetViewModel = presetViewModel,
            presetUiState = presetState,
            spellCheckEnabled = inputState.spellCheckEnabled,
            generateEnabled = videoToVideoViewModel.hasValidConfiguration(),
            onGenerate = { jobSubmitter(false) }
        )

        // Only one workflow group is offered, built from the view model's available workflows;
        // selecting a chip goes through onWorkflowChange.
        RecipeChips(
            uiState = uiState,
            viewModel = videoToVideoViewModel,
            icon = WorkflowIcons.default,
            groups = singleWorkflowGroup(
                workflows = uiState.availableWorkflows,
                onWorkflowChange = videoToVideoViewModel::onWorkflowChange
            )
        )

        // sourceEmpty lets the controls block generation until a source video is chosen.
        GenerationControls(
            hasValidConfiguration = videoToVideoViewModel.hasValidConfiguration(),
            generationViewModel = generationViewModel,
            ownerId = "VIDEO_TO_VIDEO",
            hasPositivePrompt = uiState.capabilities.hasPositivePrompt,
            isFetching = uiState.isFetching,
            showOptions = showOptions,
            onShowOptions = { showOptions = true },
            onGenerate = jobSubmitter,
            isUploading = uiState.isUploading,
            sourceEmpty = sourceVideoUri == null
        )
    }

    // The options sheet is placed outside the Column so it overlays the whole screen rather than
    // taking part in the column layout. Its visibility comes from the showOptions flag.
    GenerationOptionsSheet(
        visible = showOptions,
        onDismiss = { showOptions = false },
        viewModel = videoToVideoViewModel,
        uiState = uiState,
        toConfig = { callbacks -> uiState.toBottomSheetConfig(callbacks) }
    )

    // Preset dialogs receive the current positive prompt so a preset can be saved from what is
    // typed now.
    PromptPresetDialogs(
        viewModel = presetViewModel,
        state = presetState,
        currentPrompt = uiState.positivePrompt
    )
}
