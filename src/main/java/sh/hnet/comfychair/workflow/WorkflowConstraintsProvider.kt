/*
 * Resolves a numeric field's min, max, step and decimal places by starting from the app's defaults
 * for that key. Each part is then overridden from the server's input definition, if both the named
 * workflow and that definition are found. The Composable wrapper caches the result. It recomputes
 * it only when the key, the workflow name, the workflow list version or the node type registry
 * version changes.
 */
package sh.hnet.comfychair.workflow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.connection.ConnectionManager

/**
 * The range of a numeric field in one workflow: taken from the server's declaration of the input
 * that holds the field's `{{key}}` placeholder, else the app's defaults for the field.
 */
object WorkflowConstraintsProvider {
    /**
     * decimalPlaces is how many digits after the point the value carries; getConstraints sets it
     * to 0 for INT inputs.
     */
    data class NumericConstraints(val min: Float, val max: Float, val step: Float, val decimalPlaces: Int)

    /** The app's ranges of the numeric fields, which the form's checks ([sh.hnet.comfychair.util.ValidationUtils]) apply too. */
    internal val DEFAULTS = mapOf(
        "seed" to NumericConstraints(0f, 1.8446744e19f, 1f, 0),
        "steps" to NumericConstraints(1f, 10000f, 1f, 0),
        "cfg" to NumericConstraints(0f, 100f, 0.1f, 1),
        "denoise" to NumericConstraints(0f, 1f, 0.01f, 2),
        "width" to NumericConstraints(16f, 16384f, 8f, 0),
        "height" to NumericConstraints(16f, 16384f, 8f, 0),
        "megapixels" to NumericConstraints(0.01f, 16f, 0.01f, 2),
        "batch_size" to NumericConstraints(1f, 4096f, 1f, 0),
        "length" to NumericConstraints(1f, 16384f, 1f, 0),
        "frame_rate" to NumericConstraints(1f, 120f, 1f, 0),
        "scale_by" to NumericConstraints(0.01f, 8f, 0.01f, 2),
        "stop_at_clip_layer" to NumericConstraints(-24f, -1f, 1f, 0),
    )
    /**
     * Used for keys without an app default: an integer step and no practical upper bound.
     */
    private val FALLBACK = NumericConstraints(0f, Float.MAX_VALUE, 1f, 0)

    /** The constraints of field [key] in the workflow named [workflowName]. */
    fun getConstraints(key: String, workflowName: String): NumericConstraints {
        /**
         * Both lookups below return this default whole on failure, so an unknown workflow name or
         * an unmapped key gives the app's range.
         */
        val default = DEFAULTS[key] ?: FALLBACK
        val workflow = WorkflowManager.getAllWorkflows().firstOrNull { it.name == workflowName } ?: return default
        val definition = WorkflowManager.getInputDefinitionForField(workflow.id, key) ?: return default
        /**
         * step wins over round, and a missing, zero or negative value falls back. For example,
         * step null and round 0.05 give 0.05, while both null for cfg give 0.1.
         */
        val step = (definition.step ?: definition.round)?.toFloat()?.takeIf { it > 0f } ?: default.step
        /**
         * Each bound falls back on its own. Decimals come from the step unless the input is
         * declared INT, so a non-INT input with step 0.05 gets 2 places.
         */
        return NumericConstraints(
            definition.min?.toFloat() ?: default.min,
            definition.max?.toFloat() ?: default.max,
            step,
            if (definition.type == "INT") 0 else decimalsOf(step),
        )
    }

    /** [getConstraints], looked up again when the workflows or the server's node types change. */
    @Composable
    fun rememberConstraints(key: String, workflowName: String): NumericConstraints {
        val workflowsVersion by WorkflowManager.workflowsVersion.collectAsState()
        // The registry version is a remember key, so a new version recomputes the constraints.
        val registryVersion = ConnectionManager.nodeTypeRegistry.version
        // getConstraints reads WorkflowManager directly, so without these keys the remembered
        // value would outlive changes to the workflows or node types.
        return remember(key, workflowName, workflowsVersion, registryVersion) { getConstraints(key, workflowName) }
    }

    /** Decimal places a step needs: 0.05 gives 2, 1 gives 0 (at most 4). */
    private fun decimalsOf(step: Float): Int =
        (0..4).firstOrNull { places -> val scaled = step * Math.pow(10.0, places.toDouble()).toFloat(); kotlin.math.abs(scaled - Math.round(scaled)) < 1e-3f } ?: 4
}
