/*
 * Builds the text-to-image screen from three state flows: the screen's own view model, the prompt
 * preset view model and the shared JobRegistry queue. A column holds the top bar, the preview
 * area, the prompt dock, the recipe chips and the generation controls. The options sheet and the
 * preset dialogs sit outside that column. The preview area shows one of three things: a results
 * strip when several outputs exist, a single preview bitmap, or an empty state. Jobs go through
 * rememberJobSubmitter tagged with OWNER_TEXT_TO_IMAGE, and the queue's executing owner is
 * compared with that same id to decide what the preview shows and whether result actions appear.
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import sh.hnet.comfychair.R
import sh.hnet.comfychair.model.ScreenType
import sh.hnet.comfychair.navigation.MainRoute
import sh.hnet.comfychair.queue.JobDescription
import sh.hnet.comfychair.queue.JobRegistry
import sh.hnet.comfychair.ui.components.LocalMediaViewer
import sh.hnet.comfychair.ui.components.SourceMedia
import sh.hnet.comfychair.ui.components.SourceTarget
import sh.hnet.comfychair.ui.components.config.UnifiedCallbacks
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
import sh.hnet.comfychair.ui.components.generation.ResultMedia
import sh.hnet.comfychair.ui.components.generation.ScreenJobStatus
import sh.hnet.comfychair.ui.components.generation.WorkflowIcons
import sh.hnet.comfychair.ui.components.generation.imageSendActions
import sh.hnet.comfychair.ui.components.generation.rememberJobSubmitter
import sh.hnet.comfychair.ui.components.generation.rememberPromptInputState
import sh.hnet.comfychair.ui.components.generation.resultSendActions
import sh.hnet.comfychair.ui.components.generation.ResultActionsMenu
import sh.hnet.comfychair.ui.components.ResultHeroImage
import sh.hnet.comfychair.ui.components.ResultsPreview
import sh.hnet.comfychair.ui.components.loadResultBitmap
import sh.hnet.comfychair.ui.components.mediaOrigin
import sh.hnet.comfychair.ui.components.rememberResultsViewer
import sh.hnet.comfychair.viewmodel.GenerationViewModel
import sh.hnet.comfychair.viewmodel.PromptPresetViewModel
import sh.hnet.comfychair.viewmodel.TextToImageViewModel

/**
 * The same string is passed to mediaOrigin on the preview box and as the last argument of
 * openImage, so both calls name one origin. Changing only one of them breaks that pairing.
 */
private const val PREVIEW_ORIGIN = "tti_preview"

/**
 * Owner id shared by the effects, the job submitter, the top bar, the controls, the job status and
 * the queue checks below. Every use must carry the identical value, or the ownership comparisons
 * stop matching this screen's jobs.
 */
private const val OWNER_TEXT_TO_IMAGE = "TEXT_TO_IMAGE"

/**
 * Text to Image generation screen
 */
@Composable
fun TextToImageScreen(
    generationViewModel: GenerationViewModel,
    textToImageViewModel: TextToImageViewModel,
    onUseAsSource: (SourceTarget, suspend () -> SourceMedia?) -> Unit,
    presetViewModel: PromptPresetViewModel = viewModel()
) {
    val resources = LocalResources.current
    val uiState by textToImageViewModel.uiState.collectAsState()
    // Copied into a local val because uiState is a delegated property and cannot be smart-cast.
    // The else-if branch below relies on this local being non-null.
    val previewBitmap = uiState.previewBitmap

    val presetUi by presetViewModel.uiState.collectAsState()
    val queueState by JobRegistry.queueState.collectAsState()

    GenerationScreenEffects(
        viewModel = textToImageViewModel,
        generationViewModel = generationViewModel,
        presetViewModel = presetViewModel,
        screenType = ScreenType.TEXT_TO_IMAGE,
        ownerId = OWNER_TEXT_TO_IMAGE
    )

    // Only spellCheckEnabled is read from this state, and it is handed to PromptDock.
    var promptInput = rememberPromptInputState()

    var showOptionsSheet by remember { mutableStateOf(false) }

    // True while the queue is executing a job owned by this screen. The next two flags are then
    // forced to false.
    val isOwnedHere = queueState.executingOwnerId == OWNER_TEXT_TO_IMAGE
    // Example: two outputs while this screen's job executes gives false, so the single-bitmap
    // branch shows the live preview instead of the results strip.
    val hasMultipleOutputs = !isOwnedHere && uiState.generationOutputs.size > 1
    // While a job of this owner waits in the queue, the results strip is disabled through
    // stripEnabled.
    val hasWaitingJob = !isOwnedHere && queueState.hasWaitingJob(OWNER_TEXT_TO_IMAGE)
    val launchViewer = LocalMediaViewer.current

    // prepare is remembered per view model instance, while describe is rebuilt on every uiState
    // emission. That way the job description captures the current positive prompt and selected
    // workflow. onSubmit takes a Boolean, and the prompt dock always passes false.
    val onSubmit = rememberJobSubmitter(
        generationViewModel = generationViewModel,
        ownerId = OWNER_TEXT_TO_IMAGE,
        prepare = remember(textToImageViewModel) { suspend { textToImageViewModel.prepareWorkflowJson() } },
        describe = remember(uiState) {
            {
                JobDescription(
                    prompt = uiState.positivePrompt,
                    workflow = uiState.selectedWorkflow
                )
            }
        }
    )

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        GenerationTopBar(
            route = MainRoute.TextToImage,
            ownerId = OWNER_TEXT_TO_IMAGE,
            generationViewModel = generationViewModel
        )

        GenerationPreviewArea {
            // Reads uiState when clicked rather than when composed. It does nothing if no preview
            // bitmap exists at that moment.
            val openPreviewViewer: () -> Unit = {
                uiState.previewBitmap?.let {
                    launchViewer.openImage(
                        it,
                        uiState.currentImageFilename,
                        uiState.currentImageSubfolder,
                        uiState.currentImageType,
                        PREVIEW_ORIGIN
                    )
                }
            }
            // The click is enabled only when a bitmap exists, this screen's job is not executing,
            // and the multi-output view is not active. In the multi-output view, ResultsPreview
            // opens the viewer through viewerState instead.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .heightIn(min = 150.dp)
                    .mediaOrigin(PREVIEW_ORIGIN, 28.dp)
                    .background(MaterialTheme.colorScheme.surfaceContainer)
                    .clickable(enabled = uiState.previewBitmap != null && !isOwnedHere && !hasMultipleOutputs, onClick = openPreviewViewer),
                contentAlignment = Alignment.Center
            ) {
                if (hasMultipleOutputs) {
                    val generationOutputs = uiState.generationOutputs
                    // The same onCurrentResultChange handler drives both the viewer state and the
                    // strip's index changes, so both stay on one current result.
                    val viewerState = rememberResultsViewer(generationOutputs, textToImageViewModel::onCurrentResultChange)

                    ResultsPreview(
                        results = generationOutputs,
                        currentIndex = uiState.currentResultIndex,
                        onCurrentIndexChange = textToImageViewModel::onCurrentResultChange,
                        onOpenViewer = viewerState,
                        stripEnabled = !hasWaitingJob,
                        heroOverlay = { output ->
                            key(output.id) {
                                // The surrounding key(output.id) keeps remembered values tied to
                                // each output. Only the output whose filename equals
                                // currentImageFilename receives the in-memory preview bitmap.
                                val showsCurrentImage = output.filename == uiState.currentImageFilename
                                // Every other output gets null here, so its bitmap must later be
                                // loaded from the result itself.
                                val previewOnlyBitmap = if (showsCurrentImage) uiState.previewBitmap else null
                                val previewMedia = ResultMedia.output(
                                    output,
                                    "ComfyChair",
                                    previewOnlyBitmap
                                )
                                // Keyed on both values, so the suspend lambda is rebuilt when the
                                // output or its attached bitmap changes. It returns the preview
                                // bitmap if present, otherwise loadResultBitmap(output).
                                val getBitmap = remember(previewOnlyBitmap, output) { suspend {
                                    previewOnlyBitmap ?: loadResultBitmap(output)
                                } }
                                // resultNumber is one-based: an output at list index 2 is shown as
                                // 3. An output missing from the list would give indexOf -1, which
                                // becomes 0.
                                ResultActionsMenu(
                                    media = previewMedia,
                                    sendActions = resultSendActions(onUseAsSource, output, getBitmap),
                                    resultNumber = generationOutputs.indexOf(output) + 1
                                )
                            }
                        },
                        hero = { output, _ -> ResultHeroImage(output, uiState.previewBitmap.takeIf { output.filename == uiState.currentImageFilename }) }
                    )
                } else if (previewBitmap != null) {
                    // Crop fills the whole box, so the image may be trimmed at its edges rather
                    // than letterboxed.
                    Image(
                        bitmap = previewBitmap.asImageBitmap(),
                        contentDescription = stringResource(R.string.content_description_generated_image),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )

                    // The actions menu is hidden while this screen's job executes, so no send
                    // action is offered on an in-progress preview.
                    if (!isOwnedHere) {
                        val toolbarMedia = ResultMedia.image(
                            previewBitmap,
                            uiState.currentImageFilename,
                            uiState.currentImageSubfolder,
                            uiState.currentImageType
                        )
                        // Remembered per bitmap instance; the lambda just returns the captured
                        // bitmap.
                        val getBitmap = remember(previewBitmap) { suspend { previewBitmap } }
                        ResultActionsMenu(
                            media = toolbarMedia,
                            sendActions = imageSendActions(onUseAsSource, getBitmap)
                        )
                    }
                } else {
                    EmptyResultState()
                }
                // Placed after the branch content, so it is drawn on top of whichever of the three
                // views is showing.
                ScreenJobStatus(OWNER_TEXT_TO_IMAGE, generationViewModel)
            }
        }

        // generateEnabled re-evaluates hasValidConfiguration on each recomposition. onGenerate is
        // remembered against onSubmit and always submits with false.
        PromptDock(
            state = uiState,
            onPositiveChange = textToImageViewModel::onPositivePromptChange,
            onNegativeChange = textToImageViewModel::onNegativePromptChange,
            presetViewModel = presetViewModel,
            preview = previewBitmap,
            presetUiState = presetUi,
            spellCheckEnabled = promptInput.spellCheckEnabled,
            generateEnabled = textToImageViewModel.hasValidConfiguration(),
            onGenerate = remember(onSubmit) { { onSubmit(false) } }
        )

        // Builds a single workflow group from the available workflows, with onWorkflowChange as
        // its selection handler.
        RecipeChips(
            uiState = uiState,
            viewModel = textToImageViewModel,
            icon = WorkflowIcons.default,
            groups = singleWorkflowGroup(uiState.availableWorkflows, textToImageViewModel::onWorkflowChange)
        )

        // Shares onSubmit with the prompt dock. Opening the options only flips showOptionsSheet,
        // which the sheet below reads.
        GenerationControls(
            hasValidConfiguration = textToImageViewModel.hasValidConfiguration(),
            generationViewModel = generationViewModel,
            ownerId = OWNER_TEXT_TO_IMAGE,
            hasPositivePrompt = uiState.capabilities.hasPositivePrompt,
            isFetching = uiState.isFetching,
            showOptions = showOptionsSheet,
            onShowOptions = { showOptionsSheet = true },
            onGenerate = onSubmit
        )
    }

    // Outside the column, so the sheet is not part of the column's layout. toConfig is rebuilt
    // whenever uiState changes, so the config it produces reflects current state.
    GenerationOptionsSheet(
        visible = showOptionsSheet,
        onDismiss = { showOptionsSheet = false },
        viewModel = textToImageViewModel,
        uiState = uiState,
        toConfig = remember(uiState) {
            { callbacks: UnifiedCallbacks -> uiState.toBottomSheetConfig(callbacks) }
        }
    )

    // Receives the current positive prompt, so the preset dialogs work with the text the user is
    // editing.
    PromptPresetDialogs(
        viewModel = presetViewModel,
        state = presetUi,
        currentPrompt = uiState.positivePrompt
    )
}
