package sh.hnet.comfychair.ui.components.config

/** A number typed as text, with its validation error. */
data class NumericField(
    val value: String,
    val onValueChange: (String) -> Unit,
    val error: String?,
    val isVisible: Boolean = true,
)

/** The seed: random for each job, or the fixed [seed]. */
data class SeedField(
    val randomSeed: Boolean,
    val onRandomSeedToggle: () -> Unit,
    val seed: String,
    val onSeedChange: (String) -> Unit,
    val onRandomizeSeed: () -> Unit,
    val seedError: String?,
)

/** The sampling parameters of the options sheet; a null field is not offered. */
data class ParameterConfig(
    val seed: SeedField? = null,
    val width: NumericField? = null,
    val height: NumericField? = null,
    val length: NumericField? = null,
    val fps: NumericField? = null,
    val steps: NumericField? = null,
    val megapixels: NumericField? = null,
    val batchSize: NumericField? = null,
    val scaleBy: NumericField? = null,
    val cfg: NumericField? = null,
    val stopAtClipLayer: NumericField? = null,
    val denoise: NumericField? = null,
    val sampler: DropdownField? = null,
    val scheduler: DropdownField? = null,
    val upscaleMethod: DropdownField? = null,
)
