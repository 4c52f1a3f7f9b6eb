/*
 * Maps the placeholder keys of the app's built-in fields to string resources and resolves them
 * only when asked, through the context given.
 */
package sh.hnet.comfychair.workflow

import android.content.Context
import sh.hnet.comfychair.R

/** The names the app shows for its built-in fields, by placeholder key. */
object FieldDisplayRegistry {
    /**
     * Values are resource ids, not text, so each getDisplayName call reads the context's current
     * language. The map is built once, when the object is first used. Lookups match keys exactly,
     * so "Seed" or "seed " miss and are shown as written. A custom field's key, absent here, is
     * shown the same way.
     */
    private val names: Map<String, Int> = mapOf(
        "positive_text" to R.string.field_positive_prompt,
        "negative_text" to R.string.field_negative_prompt,
        "seed" to R.string.label_seed,
        "steps" to R.string.label_steps,
        "cfg" to R.string.field_cfg_scale,
        "sampler_name" to R.string.label_sampler,
        "scheduler" to R.string.label_scheduler,
        "denoise" to R.string.label_denoise,
        "width" to R.string.label_width,
        "height" to R.string.label_height,
        "megapixels" to R.string.label_megapixels,
        "batch_size" to R.string.label_batch_size,
        "length" to R.string.label_length,
        "frame_rate" to R.string.field_frame_rate,
        "upscale_method" to R.string.label_upscale_method,
        "scale_by" to R.string.label_scale_by,
        "stop_at_clip_layer" to R.string.label_stop_at_clip_layer,
        "ckpt_name" to R.string.label_checkpoint,
        "unet_name" to R.string.field_unet_model,
        "highnoise_unet_name" to R.string.label_highnoise_unet,
        "lownoise_unet_name" to R.string.label_lownoise_unet,
        "vae_name" to R.string.label_vae,
        "audio_vae_name" to R.string.label_audio_vae,
        "clip_name" to R.string.label_clip,
        "clip_name1" to R.string.label_clip1,
        "clip_name2" to R.string.label_clip2,
        "clip_name3" to R.string.label_clip3,
        "clip_name4" to R.string.label_clip4,
        "text_encoder_name" to R.string.field_text_encoder,
        "latent_upscale_model" to R.string.field_latent_upscale_model,
        "lora_name" to R.string.label_lora,
        "highnoise_lora_name" to R.string.label_highnoise_lora,
        "lownoise_lora_name" to R.string.label_lownoise_lora,
        "image" to R.string.field_input_image,
        "video" to R.string.field_input_video,
        "reference_image_1" to R.string.content_description_reference_image_1,
        "reference_image_2" to R.string.content_description_reference_image_2,
    )

    /** The shown name of [fieldKey]; an unknown key is shown as it is. */
    fun getDisplayName(context: Context, fieldKey: String): String =
        names[fieldKey]?.let(context::getString) ?: fieldKey
}
