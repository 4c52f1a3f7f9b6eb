package sh.hnet.comfychair.viewmodel.base

import sh.hnet.comfychair.connection.ModelCache
import sh.hnet.comfychair.model.WorkflowValues

/** A model-combo widget's placeholder, paired with the cache list it picks from and its saved value. */
enum class ModelSlot(
    val placeholder: String,
    val available: (ModelCache) -> List<String>,
    val saved: (WorkflowValues) -> String?
) {
    CHECKPOINT("ckpt_name", { it.checkpoints }, { it.model }),
    /**
     * Falls back to the same saved value CHECKPOINT uses when unetModel is null.
     */
    UNET("unet_name", { it.unets }, { it.unetModel ?: it.model }),
    VAE("vae_name", { it.vaes }, { it.vaeModel }),
    /**
     * Picks from the same vaes list as VAE but keeps its own saved value.
     */
    AUDIO_VAE("audio_vae_name", { it.vaes }, { it.audioVaeModel }),
    CLIP("clip_name", { it.clips }, { it.clipModel }),
    CLIP1("clip_name1", { it.clips }, { it.clip1Model }),
    CLIP2("clip_name2", { it.clips }, { it.clip2Model }),
    CLIP3("clip_name3", { it.clips }, { it.clip3Model }),
    CLIP4("clip_name4", { it.clips }, { it.clip4Model }),
    TEXT_ENCODER("text_encoder_name", { it.textEncoders }, { it.textEncoderModel }),
    LATENT_UPSCALE_MODEL("latent_upscale_model", { it.latentUpscaleModels }, { it.latentUpscaleModel }),
    LORA("lora_name", { it.loras }, { it.loraModel }),
    /**
     * Unlike UNET, these have no fallback to model; null means nothing is saved.
     */
    HIGHNOISE_UNET("highnoise_unet_name", { it.unets }, { it.highnoiseUnetModel }),
    LOWNOISE_UNET("lownoise_unet_name", { it.unets }, { it.lownoiseUnetModel }),
    HIGHNOISE_LORA("highnoise_lora_name", { it.loras }, { it.highnoiseLoraModel }),
    LOWNOISE_LORA("lownoise_lora_name", { it.loras }, { it.lownoiseLoraModel })
}
