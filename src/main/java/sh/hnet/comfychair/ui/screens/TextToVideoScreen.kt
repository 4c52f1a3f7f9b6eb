/*
 * Builds the text-to-video screen from shared generation parts: the top bar, preview area, prompt
 * dock, recipe chips, controls, options sheet and preset dialogs. These are fed by the video view
 * model's uiState, the preset view model and the JobRegistry queue state. Generation goes through
 * rememberJobSubmitter, which gets a prepare step that calls prepareWorkflow and a describe step
 * built from the prompt and workflow, for a VIDEO job under this screen's owner id. On each
 * recomposition the result area picks the pager, the live preview bitmap, the fetched video or the
 * empty state, and playback follows the lifecycle through isResumed.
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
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
import sh.hnet.comfychair.ui.components.rememberResultsViewer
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
import sh.hnet.comfychair.ui.components.generation.WorkflowIcons
import sh.hnet.comfychair.ui.components.generation.rememberJobSubmitter
import sh.hnet.comfychair.ui.components.generation.rememberPromptInputState
import sh.hnet.comfychair.ui.components.generation.rememberVideoFrame
import sh.hnet.comfychair.ui.components.generation.resultSendActions
import sh.hnet.comfychair.ui.components.generation.videoSendActions
import sh.hnet.comfychair.viewmodel.ContentType
import sh.hnet.comfychair.viewmodel.GenerationViewModel
import sh.hnet.comfychair.viewmodel.PromptPresetViewModel
import sh.hnet.comfychair.viewmodel.TextToVideoViewModel

/** Media origin key of the generated video, shared by the inline player and the viewer. */
private const val VIDEO_ORIGIN = "ttv_video"

/**
 * Text to Video generation screen: the shared generation parts around a result area that shows
 * the live preview, the generated video or, for several outputs, the results pager.
 */
@Composable
fun TextToVideoScreen(
    generationViewModel: GenerationViewModel,
    textToVideoViewModel: TextToVideoViewModel,
    onUseAsSource: (SourceTarget, suspend () -> SourceMedia?) -> Unit,
    presetViewModel: PromptPresetViewModel = viewModel(),
) {
    val context = LocalContext.current
    val uiState by textToVideoViewModel.uiState.collectAsState()
    val presetUiState by presetViewModel.uiState.collectAsState()
    val queueState by JobRegistry.queueState.collectAsState()
    // Jobs are matched against this id: the executing owner and waiting jobs are both compared
    // with it.
    val ownerId = TextToVideoViewModel.OWNER_ID

    GenerationScreenEffects(
        viewModel = textToVideoViewModel,
        generationViewModel = generationViewModel,
        presetViewModel = presetViewModel,
        screenType = ScreenType.TEXT_TO_VIDEO,
        ownerId = ownerId,
    )

    val promptInputState = rememberPromptInputState()
    // Local UI flag for the options sheet; it is set by the controls and cleared by the sheet's
    // dismiss, and it resets when the screen leaves composition.
    var showOptions by remember { mutableStateOf(false) }

    // While this screen's job runs, the single view shows its live preview instead of the pager.
    val isExecutingHere = queueState.executingOwnerId == ownerId
    // Example: with 3 outputs while this screen's job runs, this is false and the single view
    // shows the live preview; once the job stops running here, it turns true and the pager
    // returns. A single output never uses the pager.
    val hasMultipleOutputs = uiState.generationOutputs.size > 1 && !isExecutingHere
    // A waiting job counts only while this screen is not executing, and while it counts the
    // pager's strip is disabled.
    val hasQueuedJob = !isExecutingHere && queueState.hasWaitingJob(ownerId)
    val currentVideoUri = uiState.currentVideoUri
    val previewBitmap = uiState.previewBitmap

    // Playback runs only while the screen is resumed.
    var isResumed by remember { mutableStateOf(true) }
    // Keyed on Unit, so it is set up once. onPauseOrDispose clears isResumed on pause or on
    // leaving composition, and the effect sets it again on resume; players below receive it as
    // isActive.
    LifecycleResumeEffect(Unit) {
        isResumed = true
        onPauseOrDispose { isResumed = false }
    }

    // Read here because the clickable lambda below is not composable and cannot read composition
    // locals itself.
    val mediaViewer = LocalMediaViewer.current

    // prepare is remembered per view model, so the submitter gets the same suspend lambda across
    // recompositions. describe is rebuilt each time and reads uiState when called, so it reflects
    // the prompt and workflow of the latest composition.
    val onGenerate = rememberJobSubmitter(
        generationViewModel = generationViewModel,
        ownerId = ownerId,
        prepare = remember(textToVideoViewModel) { suspend { textToVideoViewModel.prepareWorkflow() } },
        contentType = ContentType.VIDEO,
        describe = { JobDescription(uiState.positivePrompt, uiState.selectedWorkflow) },
    )

    Column(modifier = Modifier.fillMaxSize()) {
        GenerationTopBar(route = MainRoute.TextToVideo, ownerId = ownerId, generationViewModel = generationViewModel)

        // Gets null while the pager is shown, so no frame is requested for the single-video view
        // then. The frame becomes the player's placeholder.
        val videoFrame = rememberVideoFrame(currentVideoUri.takeIf { !hasMultipleOutputs }, 180.dp)

        GenerationPreviewArea {
            // The tap opens the video in mediaViewer only when a fetched video is shown alone: not
            // while a preview bitmap covers it, and not in the pager, which uses its own viewer.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .heightIn(min = 150.dp)
                    .background(MaterialTheme.colorScheme.surfaceContainer)
                    .clickable(enabled = currentVideoUri != null && previewBitmap == null && !hasMultipleOutputs) {
                        currentVideoUri?.let { mediaViewer.openVideo(it, VIDEO_ORIGIN) }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Order matters here. The pager wins over a preview bitmap, and a preview wins
                // over a finished video, so when both a video and a preview bitmap exist, the
                // preview shows.
                when {
                    hasMultipleOutputs -> {
                        val outputs = uiState.generationOutputs
                        // The returned opener goes to ResultsPreview as onOpenViewer and shares
                        // the same index callback as the pager.
                        val viewer = rememberResultsViewer(outputs, textToVideoViewModel::onCurrentResultChange)
                        // Only the first video output plays the already fetched video.
                        val latestVideo = outputs.firstOrNull { it.isVideo }
                        ResultsPreview(
                            results = outputs,
                            currentIndex = uiState.currentResultIndex,
                            onCurrentIndexChange = textToVideoViewModel::onCurrentResultChange,
                            onOpenViewer = viewer,
                            stripEnabled = !hasQueuedJob,
                            heroOverlay = { output ->
                                key(output.id) {
                                    // key(output.id) gives each output its own menu state, so
                                    // remembered values such as the bitmap loader are never reused
                                    // for another output when the pager moves. resultNumber is
                                    // 1-based: indexOf finds the first equal output, and the first
                                    // output is number 1.
                                    ResultActionsMenu(
                                        media = ResultMedia.output(output, "ComfyChair_TTV"),
                                        sendActions = resultSendActions(
                                            onUseAsSource,
                                            output,
                                            remember(output) { suspend { loadResultBitmap(output) } },
                                        ),
                                        resultNumber = outputs.indexOf(output) + 1,
                                    )
                                }
                            },
                            hero = { output, isCurrent ->
                                if (output.isVideo) {
                                    // Every video in the pager receives isResumed as isActive, so
                                    // all of them follow the screen's lifecycle, not just the
                                    // current one.
                                    ResultHeroVideo(
                                        output = output,
                                        isCurrent = isCurrent,
                                        isActive = isResumed,
                                        preloadedUri = if (output == latestVideo) currentVideoUri else null,
                                    )
                                } else {
                                    ResultHeroImage(output)
                                }
                            },
                        )
                    }

                    // Crop fills the whole area with the preview bitmap and may cut its edges.
                    previewBitmap != null -> Image(
                        bitmap = previewBitmap.asImageBitmap(),
                        contentDescription = stringResource(R.string.content_description_preview),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )

                    currentVideoUri != null -> {
                        // The placeholder is the remembered frame converted to an Android bitmap,
                        // or null when rememberVideoFrame has none. originKey uses the same
                        // VIDEO_ORIGIN as the click above.
                        VideoPlayer(
                            uri = currentVideoUri,
                            modifier = Modifier.fillMaxSize(),
                            isActive = isResumed,
                            placeholder = videoFrame?.asAndroidBitmap(),
                            originKey = VIDEO_ORIGIN,
                            originCorner = 28.dp,
                        )
                        // The menu sits over the player in the same Box. The source reader is
                        // remembered per context and uri, so a new video gets a new reader.
                        ResultActionsMenu(
                            media = ResultMedia.video(currentVideoUri, "ComfyChair_TTV"),
                            sendActions = videoSendActions(
                                onUseAsSource,
                                remember(context, currentVideoUri) { suspend { readVideoSource(context, currentVideoUri) } },
                            ),
                        )
                    }

                    else -> EmptyResultState()
                }
                // Drawn last in the Box, so the job status lies above whichever result view was
                // chosen.
                ScreenJobStatus(ownerId, generationViewModel)
            }
        }

        // The dock's generate action always submits with false, while GenerationControls receives
        // onGenerate itself and chooses the argument. hasValidConfiguration is called again on
        // each recomposition for both.
        PromptDock(
            state = uiState,
            onPositiveChange = textToVideoViewModel::onPositivePromptChange,
            onNegativeChange = textToVideoViewModel::onNegativePromptChange,
            preview = previewBitmap,
            presetViewModel = presetViewModel,
            presetUiState = presetUiState,
            spellCheckEnabled = promptInputState.spellCheckEnabled,
            generateEnabled = textToVideoViewModel.hasValidConfiguration(),
            onGenerate = { onGenerate(false) },
        )

        // The single group lists availableWorkflows and reports a choice to onWorkflowChange.
        RecipeChips(
            uiState = uiState,
            viewModel = textToVideoViewModel,
            icon = WorkflowIcons.default,
            groups = singleWorkflowGroup(uiState.availableWorkflows, textToVideoViewModel::onWorkflowChange),
        )

        GenerationControls(
            hasValidConfiguration = textToVideoViewModel.hasValidConfiguration(),
            generationViewModel = generationViewModel,
            ownerId = ownerId,
            hasPositivePrompt = uiState.capabilities.hasPositivePrompt,
            isFetching = uiState.isFetching,
            showOptions = showOptions,
            onShowOptions = { showOptions = true },
            onGenerate = onGenerate,
        )
    }

    // Composed outside the Column so it takes no space in its layout. Its visibility comes only
    // from showOptions, which onShowOptions sets and onDismiss clears.
    GenerationOptionsSheet(
        visible = showOptions,
        onDismiss = { showOptions = false },
        viewModel = textToVideoViewModel,
        uiState = uiState,
        toConfig = { callbacks -> uiState.toBottomSheetConfig(callbacks) },
    )

    // Only the positive prompt is passed, so the negative prompt is never offered for saving from
    // this screen.
    PromptPresetDialogs(
        viewModel = presetViewModel,
        state = presetUiState,
        currentPrompt = uiState.positivePrompt,
    )
}
