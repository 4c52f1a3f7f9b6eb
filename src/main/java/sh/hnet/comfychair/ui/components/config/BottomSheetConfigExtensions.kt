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
        selectedWorkflow = selectedWorkflow,
        availableWorkflows = availableWorkflows,
        onWorkflowChange = callbacks.onWorkflowChange,
        workflowGroups = workflowGroups,
        workflowIcon = workflowIcon
    ),
    itiConfig = itiConfig,
    models = buildCommonModelConfig(this, callbacks).copy(
        highnoiseUnetConfig = if (capabilities.hasHighnoiseUnetName) ModelField(
            labelResId = R.string.label_highnoise_unet,
            selected = selectedHighnoiseUnet,
            available = availableUnets,
            filtered = filteredUnets,
            onSelectionChange = callbacks.onHighnoiseUnetChange ?: noOpString,
            hasStatusIndicator = true
        ) else null,
        lownoiseUnetConfig = if (capabilities.hasLownoiseUnetName) ModelField(
            labelResId = R.string.label_lownoise_unet,
            selected = selectedLownoiseUnet,
            available = availableUnets,
            filtered = filteredUnets,
            onSelectionChange = callbacks.onLownoiseUnetChange ?: noOpString,
            hasStatusIndicator = true
        ) else null,
        highnoiseLoraConfig = if (capabilities.hasHighnoiseLoraName) ModelField(
            labelResId = R.string.label_highnoise_lora,
            selected = selectedHighnoiseLora,
            available = availableLoras,
            filtered = filteredLoras,
            onSelectionChange = callbacks.onHighnoiseLoraChange ?: noOpString,
            hasStatusIndicator = true
        ) else null,
        lownoiseLoraConfig = if (capabilities.hasLownoiseLoraName) ModelField(
            labelResId = R.string.label_lownoise_lora,
            selected = selectedLownoiseLora,
            available = availableLoras,
            filtered = filteredLoras,
            onSelectionChange = callbacks.onLownoiseLoraChange ?: noOpString,
            hasStatusIndicator = true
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
    loras = buildCommonLoraConfig(this, callbacks).copy(
        highnoiseLoraChainConfig = buildVideoLoraChain(
            R.string.title_highnoise_lora_chain,
            highnoiseLoraChain, availableLoras, capabilities.hasHighnoiseLora,
            callbacks.onAddHighnoiseLora, callbacks.onRemoveHighnoiseLora,
            callbacks.onHighnoiseLoraNameChange, callbacks.onHighnoiseLoraStrengthChange
        ),
        lownoiseLoraChainConfig = buildVideoLoraChain(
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
        labelResId = null,
        workflows = workflows,
        isSelected = true,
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
        labelResId = if (mode == ImageToImageMode.EDITING) R.string.option_mode_editing else R.string.option_mode_inpainting,
        workflows = workflows,
        isSelected = this.mode == mode,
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
    availableWorkflows = currentModeWorkflows,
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
