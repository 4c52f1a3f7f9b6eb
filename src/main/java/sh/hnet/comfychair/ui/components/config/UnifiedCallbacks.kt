package sh.hnet.comfychair.ui.components.config

import android.net.Uri
import sh.hnet.comfychair.viewmodel.ImageToImageMode

/**
 * The handlers the options sheet calls, the same for every generation screen. The nullable
 * ones are offered only by screens whose workflows have those inputs.
 */
data class UnifiedCallbacks(
    val onWorkflowChange: (String) -> Unit,
    // Models
    val onCheckpointChange: (String) -> Unit,
    val onUnetChange: (String) -> Unit,
    val onVaeChange: (String) -> Unit,
    val onAudioVaeChange: (String) -> Unit,
    val onClipChange: (String) -> Unit,
    val onClip1Change: (String) -> Unit,
    val onClip2Change: (String) -> Unit,
    val onClip3Change: (String) -> Unit,
    val onClip4Change: (String) -> Unit,
    val onTextEncoderChange: (String) -> Unit,
    val onLatentUpscaleModelChange: (String) -> Unit,
    val onLoraNameChange: (String) -> Unit,
    val onHighnoiseUnetChange: ((String) -> Unit)? = null,
    val onLownoiseUnetChange: ((String) -> Unit)? = null,
    val onHighnoiseLoraChange: ((String) -> Unit)? = null,
    val onLownoiseLoraChange: ((String) -> Unit)? = null,
    // Parameters
    val onWidthChange: ((String) -> Unit)? = null,
    val onHeightChange: ((String) -> Unit)? = null,
    val onMegapixelsChange: ((String) -> Unit)? = null,
    val onLengthChange: ((String) -> Unit)? = null,
    val onFpsChange: ((String) -> Unit)? = null,
    val onStepsChange: (String) -> Unit,
    val onCfgChange: (String) -> Unit,
    val onSamplerChange: (String) -> Unit,
    val onSchedulerChange: (String) -> Unit,
    val onSeedChange: (String) -> Unit,
    val onRandomSeedToggle: () -> Unit,
    val onRandomizeSeed: () -> Unit,
    val onDenoiseChange: (String) -> Unit,
    val onBatchSizeChange: (String) -> Unit,
    val onUpscaleMethodChange: (String) -> Unit,
    val onScaleByChange: (String) -> Unit,
    val onStopAtClipLayerChange: (String) -> Unit,
    // LoRA chains
    val onAddLora: () -> Unit,
    val onRemoveLora: (Int) -> Unit,
    val onLoraChainNameChange: (Int, String) -> Unit,
    val onLoraChainStrengthChange: (Int, Float) -> Unit,
    val onAddHighnoiseLora: () -> Unit,
    val onRemoveHighnoiseLora: (Int) -> Unit,
    val onHighnoiseLoraNameChange: (Int, String) -> Unit,
    val onHighnoiseLoraStrengthChange: (Int, Float) -> Unit,
    val onAddLownoiseLora: () -> Unit,
    val onRemoveLownoiseLora: (Int) -> Unit,
    val onLownoiseLoraNameChange: (Int, String) -> Unit,
    val onLownoiseLoraStrengthChange: (Int, Float) -> Unit,
    // Image to image
    val onModeChange: ((ImageToImageMode) -> Unit)? = null,
    val onSourceImageSelected: ((Uri) -> Unit)? = null,
)
