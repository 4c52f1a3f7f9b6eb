package sh.hnet.comfychair.ui.components.config

import androidx.compose.ui.graphics.vector.ImageVector
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.generation.WorkflowGroup
import sh.hnet.comfychair.ui.components.generation.WorkflowIcons
import sh.hnet.comfychair.ui.components.shared.WorkflowItemBase
import sh.hnet.comfychair.viewmodel.ImageToImageMode
import sh.hnet.comfychair.viewmodel.ImageToImageUiState
import sh.hnet.comfychair.viewmodel.ImageToVideoUiState
import sh.hnet.comfychair.viewmodel.TextToImageUiState
import sh.hnet.comfychair.viewmodel.TextToVideoUiState
import sh.hnet.comfychair.viewmodel.VideoToVideoUiState

/*
 * Unified extension functions for converting UiState to BottomSheetConfig.
 *
 * This file consolidates all UiState-to-config mapping in one place.
 */

/** No-op fallback for optional string callbacks. */
private val noOpString: (String) -> Unit = {}

// ============================================================================
// Shared Configuration Mappers
// ============================================================================

/**
 * Maps CommonGenerationState fields to all generation configs in one call.
 */
fun CommonGenerationState.toBottomSheetConfig(
    availableWorkflows: List<WorkflowItemBase>,
    callbacks: UnifiedCallbacks,
    itiConfig: ItiConfig? = null,
    workflowGroups: List<WorkflowGroup> = singleWorkflowGroup(availableWorkflows, callbacks.onWorkflowChange),
    workflowIcon: ImageVector = WorkflowIcons.default
): BottomSheetConfig = BottomSheetConfig(
    workflow = WorkflowConfig(
        selectedWorkflow = selectedWorkflow.orEmpty(),
        availableWorkflows = availableWorkflows,
        onWorkflowChange = callbacks.onWorkflowChange,
        groups = workflowGroups,
        icon = workflowIcon
    ),
    itiConfig = itiConfig,
    models = buildCommonModelConfig(this, callbacks).copy(
        highnoiseUnet = if (capabilities.hasHighnoiseUnetName) ModelField(
            label = R.string.label_highnoise_unet,
            selectedValue = selectedHighnoiseUnet,
            options = availableUnets,
            filteredOptions = filteredUnets,
            onValueChange = callbacks.onHighnoiseUnetChange ?: noOpString,
            isVisible = true
        ) else null,
        lownoiseUnet = if (capabilities.hasLownoiseUnetName) ModelField(
            label = R.string.label_lownoise_unet,
            selectedValue = selectedLownoiseUnet,
            options = availableUnets,
            filteredOptions = filteredUnets,
            onValueChange = callbacks.onLownoiseUnetChange ?: noOpString,
            isVisible = true
        ) else null,
        highnoiseLora = if (capabilities.hasHighnoiseLoraName) ModelField(
            label = R.string.label_highnoise_lora,
            selectedValue = selectedHighnoiseLora,
            options = availableLoras,
            filteredOptions = filteredLoras,
            onValueChange = callbacks.onHighnoiseLoraChange ?: noOpString,
            isVisible = true
        ) else null,
        lownoiseLora = if (capabilities.hasLownoiseLoraName) ModelField(
            label = R.string.label_lownoise_lora,
            selectedValue = selectedLownoiseLora,
            options = availableLoras,
            filteredOptions = filteredLoras,
            onValueChange = callbacks.onLownoiseLoraChange ?: noOpString,
            isVisible = true
        ) else null
    ),
    parameters = buildCommonParameterConfig(
        state = this,
        callbacks = callbacks,
        widthConfig = NumericField(width, callbacks.onWidthChange ?: noOpString, widthError, capabilities.hasWidth),
        heightConfig = NumericField(height, callbacks.onHeightChange ?: noOpString, heightError, capabilities.hasHeight),
        megapixelsConfig = NumericField(megapixels, callbacks.onMegapixelsChange ?: noOpString, megapixelsError, capabilities.hasMegapixels),
        lengthConfig = NumericField(length, callbacks.onLengthChange ?: noOpString, lengthError, capabilities.hasLength),
        fpsConfig = NumericField(fps, callbacks.onFpsChange ?: noOpString, fpsError, capabilities.hasFrameRate)
    ),
    lora = buildCommonLoraConfig(this, callbacks).copy(
        highnoiseChain = buildVideoLoraChain(
            R.string.title_highnoise_lora_chain,
            highnoiseLoraChain, availableLoras, capabilities.hasHighnoiseLora,
            callbacks.onAddHighnoiseLora, callbacks.onRemoveHighnoiseLora,
            callbacks.onHighnoiseLoraNameChange, callbacks.onHighnoiseLoraStrengthChange
        ),
        lownoiseChain = buildVideoLoraChain(
            R.string.title_lownoise_lora_chain,
            lownoiseLoraChain, availableLoras, capabilities.hasLownoiseLora,
            callbacks.onAddLownoiseLora, callbacks.onRemoveLownoiseLora,
            callbacks.onLownoiseLoraNameChange, callbacks.onLownoiseLoraStrengthChange
        )
    )
)

// ============================================================================
// Text-to-Image
// ============================================================================

/** Convert TextToImageUiState to unified config. */
fun TextToImageUiState.toBottomSheetConfig(
    callbacks: UnifiedCallbacks
): BottomSheetConfig = toBottomSheetConfig(
    availableWorkflows = availableWorkflows,
    callbacks = callbacks
)

// ============================================================================
// Text-to-Video
// ============================================================================

/** Convert TextToVideoUiState to unified config. */
fun TextToVideoUiState.toBottomSheetConfig(
    callbacks: UnifiedCallbacks
): BottomSheetConfig = toBottomSheetConfig(
    availableWorkflows = availableWorkflows,
    callbacks = callbacks
)

// ============================================================================
// Image-to-Video
// ============================================================================

/** Convert ImageToVideoUiState to unified config. */
fun ImageToVideoUiState.toBottomSheetConfig(
    callbacks: UnifiedCallbacks
): BottomSheetConfig = toBottomSheetConfig(
    availableWorkflows = availableWorkflows,
    callbacks = callbacks
)

// ============================================================================
// Video-to-Video
// ============================================================================

/** Convert VideoToVideoUiState to unified config. */
fun VideoToVideoUiState.toBottomSheetConfig(
    callbacks: UnifiedCallbacks
): BottomSheetConfig = toBottomSheetConfig(
    availableWorkflows = availableWorkflows,
    callbacks = callbacks
)

// ============================================================================
// Image-to-Image
// ============================================================================

/** Convert [workflows] to a single unlabeled group. Use as the default value for the `workflowGroups` parameter. */
fun singleWorkflowGroup(
    workflows: List<WorkflowItemBase>,
    onWorkflowChange: (String) -> Unit
): List<WorkflowGroup> = listOf(
    WorkflowGroup(
        titleRes = null,
        workflows = workflows,
        isCurrent = true,
        icon = WorkflowIcons.default,
        onSelect = onWorkflowChange
    )
)

/** Build grouped workflow config for Image-to-Image (Editing / Inpainting). */
fun ImageToImageUiState.workflowGroups(
    onModeChange: (ImageToImageMode) -> Unit,
    onWorkflowChange: (String) -> Unit
): List<WorkflowGroup> = listOf(
    ImageToImageMode.EDITING to editingWorkflows,
    ImageToImageMode.INPAINTING to availableWorkflows
).map { (mode, workflows) ->
    WorkflowGroup(
        titleRes = if (mode == ImageToImageMode.EDITING) R.string.option_mode_editing else R.string.option_mode_inpainting,
        workflows = workflows,
        isCurrent = this.mode == mode,
        icon = if (mode == ImageToImageMode.EDITING) WorkflowIcons.editing else WorkflowIcons.inpainting,
        onSelect = { name ->
            if (this.mode != mode) onModeChange(mode)
            onWorkflowChange(name)
        }
    )
}

/** Icon matching the current Image-to-Image mode. */
val ImageToImageUiState.workflowIcon: ImageVector
    get() = if (mode == ImageToImageMode.EDITING) WorkflowIcons.editing else WorkflowIcons.inpainting

/** Convert ImageToImageUiState to unified config. */
fun ImageToImageUiState.toBottomSheetConfig(
    callbacks: UnifiedCallbacks
): BottomSheetConfig = toBottomSheetConfig(
    availableWorkflows = getCurrentModeWorkflows(),
    callbacks = callbacks,
    itiConfig = ItiConfig(
        mode = mode,
        onModeChange = callbacks.onModeChange ?: {}
    ),
    workflowGroups = workflowGroups(
        onModeChange = callbacks.onModeChange ?: {},
        onWorkflowChange = callbacks.onWorkflowChange
    ),
    workflowIcon = workflowIcon
)
