/*
 * Maps the shared generation state and the shared callbacks onto the config objects that
 * generation screens render, with one builder per section. Each field bundles its value, its
 * choices or error, its change callback and a visibility flag taken from the workflow's
 * capabilities. A field the workflow lacks is therefore still built, only marked hidden. The LoRA
 * chain offers the filtered LoRAs when there are any, and the single LoRA choice shows an empty
 * name when none is selected. The video LoRA chain builder instead returns null when the chain is
 * not visible.
 */
package sh.hnet.comfychair.ui.components.config

import androidx.annotation.StringRes
import sh.hnet.comfychair.R
import sh.hnet.comfychair.model.LoraSelection

/** The model choices every generation screen shares; each is visible when the workflow has it. */
fun buildCommonModelConfig(state: CommonGenerationState, callbacks: UnifiedCallbacks): ModelConfig {
    // Each ModelField gets both the full list and a filtered list. The audio VAE draws on the VAE
    // list, and all five CLIP slots draw on the CLIP list, each with its own filtered list and
    // capability flag.
    val caps = state.capabilities
    return ModelConfig(
        checkpoint = ModelField(R.string.label_checkpoint, state.selectedCheckpoint, state.availableCheckpoints,
            state.filteredCheckpoints, callbacks.onCheckpointChange, caps.hasCheckpointName),
        unet = ModelField(R.string.label_unet, state.selectedUnet, state.availableUnets,
            state.filteredUnets, callbacks.onUnetChange, caps.hasUnetName),
        vae = ModelField(R.string.label_vae, state.selectedVae, state.availableVaes,
            state.filteredVaes, callbacks.onVaeChange, caps.hasVaeName),
        audioVae = ModelField(R.string.label_audio_vae, state.selectedAudioVae, state.availableVaes,
            state.filteredAudioVaes, callbacks.onAudioVaeChange, caps.hasAudioVaeName),
        clip = ModelField(R.string.label_clip, state.selectedClip, state.availableClips,
            state.filteredClips, callbacks.onClipChange, caps.hasClipName),
        clip1 = ModelField(R.string.label_clip1, state.selectedClip1, state.availableClips,
            state.filteredClips1, callbacks.onClip1Change, caps.hasClipName1),
        clip2 = ModelField(R.string.label_clip2, state.selectedClip2, state.availableClips,
            state.filteredClips2, callbacks.onClip2Change, caps.hasClipName2),
        clip3 = ModelField(R.string.label_clip3, state.selectedClip3, state.availableClips,
            state.filteredClips3, callbacks.onClip3Change, caps.hasClipName3),
        clip4 = ModelField(R.string.label_clip4, state.selectedClip4, state.availableClips,
            state.filteredClips4, callbacks.onClip4Change, caps.hasClipName4),
        textEncoder = ModelField(R.string.label_text_encoder, state.selectedTextEncoder, state.availableTextEncoders,
            state.filteredTextEncoders, callbacks.onTextEncoderChange, caps.hasTextEncoderName),
        latentUpscaleModel = ModelField(R.string.label_latent_upscale_model, state.selectedLatentUpscaleModel,
            state.availableLatentUpscaleModels, state.filteredLatentUpscaleModels,
            callbacks.onLatentUpscaleModelChange, caps.hasLatentUpscaleModel),
    )
}

/**
 * The sampling parameters every generation screen shares. The size and video fields come in
 * ready-made, since screens differ in which of them they edit.
 */
fun buildCommonParameterConfig(
    state: CommonGenerationState,
    callbacks: UnifiedCallbacks,
    widthConfig: NumericField?,
    heightConfig: NumericField?,
    megapixelsConfig: NumericField?,
    lengthConfig: NumericField?,
    fpsConfig: NumericField?,
): ParameterConfig {
    // Each numeric field carries its own error next to its value and callback, so the validation
    // result travels with the field. The seed field bundles the random toggle, the value, a
    // randomize action and its error.
    val caps = state.capabilities
    // Width, height, megapixels, length and fps are passed through as given and may be null; every
    // other field is built here. Upscale methods use the filtered list when there is one, and the
    // full list otherwise.
    return ParameterConfig(
        seed = SeedField(state.randomSeed, callbacks.onRandomSeedToggle, state.seed, callbacks.onSeedChange,
            callbacks.onRandomizeSeed, state.seedError),
        width = widthConfig,
        height = heightConfig,
        length = lengthConfig,
        fps = fpsConfig,
        steps = NumericField(state.steps, callbacks.onStepsChange, state.stepsError, caps.hasSteps),
        megapixels = megapixelsConfig,
        batchSize = NumericField(state.batchSize, callbacks.onBatchSizeChange, state.batchSizeError, caps.hasBatchSize),
        scaleBy = NumericField(state.scaleBy, callbacks.onScaleByChange, state.scaleByError, caps.hasScaleBy),
        cfg = NumericField(state.cfg, callbacks.onCfgChange, state.cfgError, caps.hasCfg),
        stopAtClipLayer = NumericField(state.stopAtClipLayer, callbacks.onStopAtClipLayerChange,
            state.stopAtClipLayerError, caps.hasStopAtClipLayer),
        denoise = NumericField(state.denoise, callbacks.onDenoiseChange, state.denoiseError, caps.hasDenoise),
        sampler = DropdownField(state.sampler, state.availableSamplers, callbacks.onSamplerChange, caps.hasSamplerName),
        scheduler = DropdownField(state.scheduler, state.availableSchedulers, callbacks.onSchedulerChange, caps.hasScheduler),
        upscaleMethod = DropdownField(state.upscaleMethod, state.filteredUpscaleMethods ?: state.availableUpscaleMethods,
            callbacks.onUpscaleMethodChange, caps.hasUpscaleMethod),
    )
}

/** The main LoRA chain and the single LoRA choice. */
fun buildCommonLoraConfig(state: CommonGenerationState, callbacks: UnifiedCallbacks): LoraConfig = LoraConfig(
    primaryChain = LoraChainField(R.string.title_lora_chain, state.loraChain, state.filteredLoras ?: state.availableLoras,
        callbacks.onAddLora, callbacks.onRemoveLora, callbacks.onLoraChainNameChange,
        callbacks.onLoraChainStrengthChange, state.capabilities.hasLora),
    loraName = ModelField(R.string.label_lora, state.selectedLoraName.orEmpty(), state.availableLoras,
        state.filteredLoras, callbacks.onLoraNameChange, state.capabilities.hasLoraName),
)

/** A high- or low-noise LoRA chain of a two-phase video workflow; null when the workflow has none. */
fun buildVideoLoraChain(
    @StringRes title: Int,
    chain: List<LoraSelection>,
    availableLoras: List<String>,
    visible: Boolean,
    onAdd: () -> Unit,
    onRemove: (Int) -> Unit,
    onNameChange: (Int, String) -> Unit,
    onStrengthChange: (Int, Float) -> Unit,
): LoraChainField? =
    if (visible) LoraChainField(title, chain, availableLoras, onAdd, onRemove, onNameChange, onStrengthChange) else null
