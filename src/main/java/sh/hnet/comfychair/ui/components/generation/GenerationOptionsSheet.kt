/*
 * Shows the options sheet shared by the generation screens. Every option handler is bound to a
 * method of one BaseGenerationViewModel; the screen may then adjust that handler set and turn it
 * into a BottomSheetConfig. That config is passed to ConfigBottomSheetContent inside a modal
 * bottom sheet, together with a layout built from the state's capabilities and the number of
 * custom fields, and with the selected workflow's custom fields. Values are read only from
 * uiState, and every edit goes back to the view model.
 */
package sh.hnet.comfychair.ui.components.generation

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import sh.hnet.comfychair.ui.components.config.BottomSheetConfig
import sh.hnet.comfychair.ui.components.config.CommonGenerationState
import sh.hnet.comfychair.ui.components.config.ConfigBottomSheetContent
import sh.hnet.comfychair.ui.components.config.UnifiedCallbacks
import sh.hnet.comfychair.ui.components.config.customFieldEntries
import sh.hnet.comfychair.ui.components.config.optionsLayout
import sh.hnet.comfychair.viewmodel.base.BaseGenerationViewModel

/**
 * The options sheet of a generation screen: every option of the selected workflow, and its
 * custom fields. [toConfig] turns the view model's handlers (as [callbacksFor] extends them)
 * into the sheet's content.
 */
@Composable
fun GenerationOptionsSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    viewModel: BaseGenerationViewModel<*>,
    uiState: CommonGenerationState,
    toConfig: (UnifiedCallbacks) -> BottomSheetConfig,
    callbacksFor: (UnifiedCallbacks) -> UnifiedCallbacks = { it },
) {
    // Returning before any remember call drops the remembered values while the sheet is hidden, so
    // they are rebuilt each time it opens.
    if (!visible) return
    // orEmpty turns a missing selection into a String, so the custom field lookup and the content
    // always get one.
    val workflowId = uiState.selectedWorkflowId.orEmpty()
    // Keyed on workflowId, so the custom fields are looked up again only when the selected
    // workflow changes, not on every recomposition caused by typing.
    val customFields = remember(workflowId) { customFieldEntries(workflowId) }
    // Built once per viewModel and callbacksFor, so toConfig gets the same UnifiedCallbacks object
    // across recompositions; a caller that passes a new callbacksFor lambda each time forces a
    // rebuild each time.
    val callbacks = remember(viewModel, callbacksFor) { callbacksFor(unifiedCallbacks(viewModel)) }
    // skipPartiallyExpanded opens the sheet fully at once instead of stopping at half height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // toConfig runs on every recomposition, so the config follows the latest state. Custom
        // field edits bypass UnifiedCallbacks and go straight to the view model's
        // onCustomFieldChange.
        ConfigBottomSheetContent(
            config = toConfig(callbacks),
            layout = optionsLayout(uiState.capabilities, customFields.size),
            workflowId = workflowId,
            customFields = customFields,
            customValues = uiState.customValues,
            customErrors = uiState.customErrors,
            onCustomFieldChange = viewModel::onCustomFieldChange,
        )
    }
}

/** The options sheet's handlers, all on [vm]. */
private fun unifiedCallbacks(vm: BaseGenerationViewModel<*>) = UnifiedCallbacks(
    onWorkflowChange = vm::onWorkflowChange,
    onCheckpointChange = vm::onCheckpointChange,
    onUnetChange = vm::onUnetChange,
    onVaeChange = vm::onVaeChange,
    onAudioVaeChange = vm::onAudioVaeChange,
    onClipChange = vm::onClipChange,
    onClip1Change = vm::onClip1Change,
    onClip2Change = vm::onClip2Change,
    onClip3Change = vm::onClip3Change,
    onClip4Change = vm::onClip4Change,
    onTextEncoderChange = vm::onTextEncoderChange,
    onLatentUpscaleModelChange = vm::onLatentUpscaleModelChange,
    onLoraNameChange = vm::onMandatoryLoraChange,
    onHighnoiseUnetChange = vm::onHighnoiseUnetChange,
    onLownoiseUnetChange = vm::onLownoiseUnetChange,
    onHighnoiseLoraChange = vm::onHighnoiseLoraChange,
    onLownoiseLoraChange = vm::onLownoiseLoraChange,
    onWidthChange = vm::onWidthChange,
    onHeightChange = vm::onHeightChange,
    onMegapixelsChange = vm::onMegapixelsChange,
    onLengthChange = vm::onLengthChange,
    onFpsChange = vm::onFpsChange,
    onStepsChange = vm::onStepsChange,
    onCfgChange = vm::onCfgChange,
    onSamplerChange = vm::onSamplerChange,
    onSchedulerChange = vm::onSchedulerChange,
    onSeedChange = vm::onSeedChange,
    onRandomSeedToggle = vm::onRandomSeedToggle,
    onRandomizeSeed = vm::onRandomizeSeed,
    onDenoiseChange = vm::onDenoiseChange,
    onBatchSizeChange = vm::onBatchSizeChange,
    onUpscaleMethodChange = vm::onUpscaleMethodChange,
    onScaleByChange = vm::onScaleByChange,
    onStopAtClipLayerChange = vm::onStopAtClipLayerChange,
    onAddLora = { vm.onAddLora() },
    onRemoveLora = { vm.onRemoveLora(it) },
    onLoraChainNameChange = { index, name -> vm.onLoraNameChange(index, name) },
    onLoraChainStrengthChange = { index, strength -> vm.onLoraStrengthChange(index, strength) },
    onAddHighnoiseLora = vm::onAddHighnoiseLora,
    onRemoveHighnoiseLora = vm::onRemoveHighnoiseLora,
    onHighnoiseLoraNameChange = vm::onHighnoiseLoraChainNameChange,
    onHighnoiseLoraStrengthChange = vm::onHighnoiseLoraChainStrengthChange,
    onAddLownoiseLora = vm::onAddLownoiseLora,
    onRemoveLownoiseLora = vm::onRemoveLownoiseLora,
    onLownoiseLoraNameChange = vm::onLownoiseLoraChainNameChange,
    onLownoiseLoraStrengthChange = vm::onLownoiseLoraChainStrengthChange,
)
