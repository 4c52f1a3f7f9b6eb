package sh.hnet.comfychair.viewmodel.base

import sh.hnet.comfychair.connection.ModelCache
import sh.hnet.comfychair.model.WorkflowValues

/** A model-combo widget's placeholder, paired with the cache list it picks from and its saved value. */
enum class ModelSlot(
    val placeholder: String,
    val available: (ModelCache) -> List<String>,
    val saved: (WorkflowValues) -> String?
) {
    CHECKPOINT("ckpt_name", { it.checkpoints }, { it.checkpoint }),
    /**
     * Falls back to the same saved value CHECKPOINT uses when unet is null.
     */
    UNET("unet_name", { it.unets }, { it.unet ?: it.checkpoint }),
    VAE("vae_name", { it.vaes }, { it.vae }),
    /**
     * Picks from the same vaes list as VAE but keeps its own saved value.
     */
    AUDIO_VAE("audio_vae_name", { it.vaes }, { it.audioVae }),
    CLIP("clip_name", { it.clips }, { it.clip }),
    CLIP1("clip_name1", { it.clips }, { it.clip1 }),
    CLIP2("clip_name2", { it.clips }, { it.clip2 }),
    CLIP3("clip_name3", { it.clips }, { it.clip3 }),
    CLIP4("clip_name4", { it.clips }, { it.clip4 }),
    TEXT_ENCODER("text_encoder_name", { it.textEncoders }, { it.textEncoder }),
    LATENT_UPSCALE_MODEL("latent_upscale_model", { it.latentUpscaleModels }, { it.latentUpscaleModel }),
    LORA("lora_name", { it.loras }, { it.lora }),
    /**
     * Unlike UNET, these have no fallback to checkpoint; null means nothing is saved.
     */
    HIGHNOISE_UNET("highnoise_unet_name", { it.unets }, { it.highnoiseUnet }),
    LOWNOISE_UNET("lownoise_unet_name", { it.unets }, { it.lownoiseUnet }),
    HIGHNOISE_LORA("highnoise_lora_name", { it.loras }, { it.highnoiseLora }),
    LOWNOISE_LORA("lownoise_lora_name", { it.loras }, { it.lownoiseLora })
}
