/*
 * Validates form text. The helpers int and float parse the trimmed text, look up the field's min
 * and max in WorkflowConstraintsProvider.DEFAULTS, and build an error from a string resource. The
 * remaining checks take explicit bounds or rules. message formats with the Context when one is
 * given, which lets the checks run without Android resources.
 */
package sh.hnet.comfychair.util

import android.content.Context
import androidx.annotation.StringRes
import sh.hnet.comfychair.R
import sh.hnet.comfychair.workflow.WorkflowConstraintsProvider

/**
 * Checks of the generation form's text fields. Each returns null when the text is valid, else the
 * message to show; without a [Context] the message is the resource's name.
 */
object ValidationUtils {

    private const val MAX_STRING_LENGTH = 10_000

    /**
     * Without a context, the result is "error:" followed by the integer resource id, and the
     * arguments are dropped.
     */
    private fun message(context: Context?, @StringRes id: Int, vararg args: Any): String =
        context?.getString(id, *args) ?: "error:$id"

    /** The range of field [key]: the defaults of [WorkflowConstraintsProvider], whose hints show it. */
    private fun rangeOf(key: String) = WorkflowConstraintsProvider.DEFAULTS.getValue(key)

    /**
     * The text is parsed as Long, so large ranges such as a seed's can be checked. Leading and
     * trailing spaces are allowed, but inner spaces or decimals fail.
     */
    private fun int(text: String, context: Context?, key: String, @StringRes range: Int): String? {
        // A number too big for Long is reported as an invalid integer rather than as out of range.
        val value = text.trim().toLongOrNull() ?: return message(context, R.string.error_invalid_integer)
        // The bounds are converted with toLong, which drops any fractional part.
        val (min, max) = rangeOf(key).let { it.min.toLong() to it.max.toLong() }
        return if (value in min..max) null else message(context, range, min.toString(), max.toString())
    }

    private fun float(text: String, context: Context?, key: String, @StringRes range: Int): String? {
        // toFloatOrNull accepts "NaN" and "Infinity", so the isFinite check turns them into
        // invalid-number errors instead of range results.
        val value = text.trim().toFloatOrNull()?.takeIf { it.isFinite() }
            ?: return message(context, R.string.error_invalid_number)
        val (min, max) = rangeOf(key).let { it.min to it.max }
        return if (value in min..max) null else message(context, range, min.toString(), max.toString())
    }

    /**
     * Uses the width range.
     */
    fun validateDimension(text: String, context: Context?) = int(text, context, "width", R.string.error_dimension_range)

    fun validateMegapixels(text: String, context: Context?) = float(text, context, "megapixels", R.string.error_megapixels_range)

    fun validateLength(text: String, context: Context?) = int(text, context, "length", R.string.error_length_range)

    fun validateFrameRate(text: String, context: Context?) = int(text, context, "frame_rate", R.string.error_fps_range)

    fun validateSteps(text: String, context: Context?) = int(text, context, "steps", R.string.error_steps_range)

    fun validateCfg(text: String, context: Context?) = float(text, context, "cfg", R.string.error_cfg_range)

    fun validateSeed(text: String, context: Context?) = int(text, context, "seed", R.string.error_seed_range)

    fun validateDenoise(text: String, context: Context?) = float(text, context, "denoise", R.string.error_denoise_range)

    fun validateBatchSize(text: String, context: Context?) = int(text, context, "batch_size", R.string.error_batch_size_range)

    fun validateScaleBy(text: String, context: Context?) = float(text, context, "scale_by", R.string.error_scale_by_range)

    fun validateStopAtClipLayer(text: String, context: Context?) =
        int(text, context, "stop_at_clip_layer", R.string.error_clip_layer_range)

    /**
     * A video length of [stepMin] plus a multiple of [gridStep] frames (the model's latent grid),
     * at most the length's maximum.
     */
    fun validateVideoLength(length: String, context: Context?, stepMin: Int, gridStep: Int): String? {
        // Parsed as Int, unlike the range checks above, so a value of 2^31 or more is reported as
        // not an integer.
        val value = length.trim().toIntOrNull() ?: return message(context, R.string.error_invalid_integer)
        val max = rangeOf("length").max.toInt()
        // Order matters: below-minimum first, then over-maximum, then the grid. With stepMin 1 and
        // gridStep 4, 81 passes because (81-1) % 4 == 0, while 82 fails with the step message.
        return when {
            value < stepMin -> message(context, R.string.error_length_min, stepMin.toString())
            value > max -> message(context, R.string.error_length_range, stepMin.toString(), max.toString())
            // A gridStep of 0 or 1 turns the grid check off, so the modulo never divides by zero.
            gridStep > 1 && (value - stepMin) % gridStep != 0 ->
                message(context, R.string.error_length_step, stepMin.toString(), gridStep.toString())
            else -> null
        }
    }

    /** [current] when [available] lists it, else the first available model, else empty. */
    fun validateModelSelection(current: String, available: List<String>): String =
        current.takeIf { it in available } ?: available.firstOrNull() ?: ""

    /**
     * A null bound is open. Only the violated bound is named: with min 1, the text "0" gives the
     * minimum message with "1".
     */
    fun validateWholeNumber(text: String, context: Context?, min: Long?, max: Long?): String? {
        val value = text.trim().toLongOrNull() ?: return message(context, R.string.error_invalid_integer)
        return when {
            min != null && value < min -> message(context, R.string.error_value_min, min.toString())
            max != null && value > max -> message(context, R.string.error_value_max, max.toString())
            else -> null
        }
    }

    /**
     * Works like validateWholeNumber, but for floats; NaN and infinities are rejected as invalid
     * numbers.
     */
    fun validateFloat(text: String, context: Context?, min: Float?, max: Float?): String? {
        val value = text.trim().toFloatOrNull()?.takeIf { it.isFinite() }
            ?: return message(context, R.string.error_invalid_number)
        return when {
            min != null && value < min -> message(context, R.string.error_value_min_float, min.toString())
            max != null && value > max -> message(context, R.string.error_value_max_float, max.toString())
            else -> null
        }
    }

    /**
     * Only the length is checked. Because context comes after a defaulted parameter, a caller
     * keeping the default maxLength must pass context by name.
     */
    fun validateString(text: String, maxLength: Int = MAX_STRING_LENGTH, context: Context?): String? =
        if (text.length > maxLength) message(context, R.string.error_string_too_long) else null
}
