/*
 * Lists every control the options sheet can show, each marked as taking a full row or half of one.
 * The half-width entries come in adjacent pairs in declaration order, each pair being the two
 * controls that share a row; the full-width entries each take a row alone.
 */
package sh.hnet.comfychair.ui.components.config

/**
 * One control of the options sheet. [half] fields share a row with a half-width neighbour
 * (width and height, length and fps, steps and megapixels, batch size and scale, cfg and clip
 * layer); the others take the full width.
 */
enum class OptionField(val half: Boolean = false) {
    WORKFLOW,
    SEED,
    WIDTH(true),
    HEIGHT(true),
    LENGTH(true),
    FPS(true),
    STEPS(true),
    MEGAPIXELS(true),
    BATCH_SIZE(true),
    SCALE_BY(true),
    SAMPLER,
    SCHEDULER,
    CFG(true),
    CLIP_LAYER(true),
    DENOISE,
    UPSCALE_METHOD,
    LORA_NAME,
    HIGHNOISE_LORA_NAME,
    LOWNOISE_LORA_NAME,
    LORA_CHAIN,
    HIGHNOISE_LORA_CHAIN,
    LOWNOISE_LORA_CHAIN,
    CHECKPOINT,
    UNET,
    HIGHNOISE_UNET,
    LOWNOISE_UNET,
    VAE,
    AUDIO_VAE,
    CLIP,
    CLIP1,
    CLIP2,
    CLIP3,
    CLIP4,
    TEXT_ENCODER,
    LATENT_UPSCALE_MODEL,
}
