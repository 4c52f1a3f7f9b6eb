/*
 * Lists numeric parameters, pairing each input name string with the string resource for its label.
 */
package sh.hnet.comfychair.ui.components.shared

import sh.hnet.comfychair.R

/**
 * Numeric parameters, each with its input name and the string resource
 * of its label.
 */
enum class NumberParameter(val inputName: String, val labelRes: Int) {
    WIDTH("width", R.string.label_width),
    HEIGHT("height", R.string.label_height),
    MEGAPIXELS("megapixels", R.string.label_megapixels),
    LENGTH("length", R.string.label_length),
    FPS("fps", R.string.label_fps),
    STEPS("steps", R.string.label_steps),
    CFG("cfg", R.string.label_cfg),
    DENOISE("denoise", R.string.label_denoise),
    BATCH_SIZE("batch_size", R.string.label_batch_size),
    SCALE_BY("scale_by", R.string.label_scale_by),
    /**
     * This input name differs from the constant's name, so matching inputs must use inputName, not
     * name.
     */
    CLIP_LAYER("stop_at_clip_layer", R.string.label_stop_at_clip_layer),
}
