package sh.hnet.comfychair.ui.components.config

import android.net.Uri
import sh.hnet.comfychair.viewmodel.ImageToImageMode

/** Callbacks for the image-to-image config section */
data class ImageToImageCallbacks(
    val onModeChange: (ImageToImageMode) -> Unit,
    val onReferenceImage1Change: (Uri) -> Unit,
    val onClearReferenceImage1: () -> Unit,
    val onReferenceImage2Change: (Uri) -> Unit,
    val onClearReferenceImage2: () -> Unit,
    // Generation workflow
    val onWorkflowChange: (String) -> Unit,
    val onViewWorkflow: () -> Unit,
    // Editing workflow
    val onEditingWorkflowChange: (String) -> Unit,
    val onViewEditingWorkflow: () -> Unit,
    // Negative prompt
    val onNegativePromptChange: (String) -> Unit,
    // Models (generation)
    val onCheckpointChange: (String?) -> Unit,
    val onUnetChange: (String?) -> Unit,
    val onVaeChange: (String?) -> Unit,
    val onClipChange: (String?) -> Unit,   // combined generation
    val onClip1Change: (String?) -> Unit,  // first generation
    val onClip2Change: (String?) -> Unit,  // second generation
    val onClip3Change: (String?) -> Unit,  // third generation
    val onClip4Change: (String?) -> Unit,  // fourth generation
    // Models (editing)
    val onEditingUnetChange: (String?) -> Unit,
    val onEditingLoraChange: (String?) -> Unit,
    val onEditingVaeChange: (String?) -> Unit,
    val onEditingClipChange: (String?) -> Unit,   // combined editing
    val onEditingClip1Change: (String?) -> Unit,  // first editing
    val onEditingClip2Change: (String?) -> Unit,  // second editing
    val onEditingClip3Change: (String?) -> Unit,  // third editing
    val onEditingClip4Change: (String?) -> Unit,  // fourth editing
    // Generation parameters
    val onMegapixelsChange: (String?) -> Unit,
    val onStepsChange: (String?) -> Unit,
    val onCfgChange: (String?) -> Unit,
    val onSamplerChange: (String?) -> Unit,
    val onSchedulerChange: (String?) -> Unit,
    val onRandomSeedToggle: () -> Unit,
    val onSeedChange: (String?) -> Unit,
    val onRandomizeSeed: () -> Unit,
    val onDenoiseChange: (String?) -> Unit,
    val onBatchSizeChange: (String?) -> Unit,
    // Advanced inference parameters (generation)
    val onUpscaleMethodChange: (String?) -> Unit,
    val onScaleByChange: (String?) -> Unit,
    val onStopAtClipLayerChange: (String?) -> Unit,
    // Editing parameters
    val onEditingMegapixelsChange: (String?) -> Unit,
    val onEditingStepsChange: (String?) -> Unit,
    val onEditingCfgChange: (String?) -> Unit,
    val onEditingSamplerChange: (String?) -> Unit,
    val onEditingSchedulerChange: (String?) -> Unit,
    val onEditingRandomSeedToggle: () -> Unit,
    val onEditingSeedChange: (String?) -> Unit,
    val onEditingRandomizeSeed: () -> Unit,
    val onEditingDenoiseChange: (String?) -> Unit,
    val onEditingBatchSizeChange: (String?) -> Unit,
    // Advanced inference parameters (editing)
    val onEditingUpscaleMethodChange: (String?) -> Unit,
    val onEditingScaleByChange: (String?) -> Unit,
    val onEditingStopAtClipLayerChange: (String?) -> Unit,
    // Stackable generation LoRAs
    val onAddLora: () -> Unit,
    val onRemoveLora: (Int) -> Unit,
    val onLoraNameChange: (Int, String?) -> Unit,
    val onLoraStrengthChange: (Int, Float) -> Unit,
    // Stackable editing LoRAs
    val onAddEditingLora: () -> Unit,
    val onRemoveEditingLora: (Int) -> Unit,
    val onEditingLoraNameChange: (Int, String?) -> Unit,
    val onEditingLoraStrengthChange: (Int, Float) -> Unit,
)
