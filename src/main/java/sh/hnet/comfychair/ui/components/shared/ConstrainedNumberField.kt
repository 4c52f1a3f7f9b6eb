/*
 * Shows a numeric stepper whose min, max, step and precision are looked up for one parameter
 * within a named workflow. It formats the bounds into a range hint, falls back to the parameter's
 * label resource when no label is given, and passes everything to NumericStepperField, while the
 * caller keeps the text value and receives edits through onValueChange.
 */
package sh.hnet.comfychair.ui.components.shared

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import java.util.Locale
import sh.hnet.comfychair.R
import sh.hnet.comfychair.workflow.WorkflowConstraintsProvider

/**
 * Number input field with workflow-specific constraints.
 * Min/max/step values come from WorkflowConstraintsProvider.
 * The range is shown in the supporting text.
 *
 * Delegates to NumericStepperField for the stepper UI.
 */
@Composable
fun ConstrainedNumberField(
    parameter: NumberParameter,
    workflowName: String,
    value: String,
    onValueChange: (String) -> Unit,
    error: String?,
    modifier: Modifier = Modifier,
    label: String? = null
) {
    val constraints = WorkflowConstraintsProvider.rememberConstraints(parameter.inputName, workflowName)

    // Both bounds use the constraint's decimal places so the hint shows the same precision as the
    // field.
    val minFormatted = formatRangeValue(constraints.min, constraints.decimalPlaces)
    val maxFormatted = formatRangeValue(constraints.max, constraints.decimalPlaces)
    val supportingText = stringResource(R.string.node_editor_range_min_max, minFormatted, maxFormatted)
    val resolvedLabel = label ?: stringResource(parameter.labelRes)

    NumericStepperField(
        value = value,
        onValueChange = onValueChange,
        label = resolvedLabel,
        min = constraints.min,
        max = constraints.max,
        decimalPlaces = constraints.decimalPlaces,
        step = constraints.step,
        error = error,
        hint = supportingText,
        modifier = modifier
    )
}

/**
 * With zero decimal places the value is truncated, so 20.0 gives "20"; otherwise Locale.US keeps a
 * dot separator, so 7.5 with two places gives "7.50" whatever the device locale.
 */
private fun formatRangeValue(value: Float, decimalPlaces: Int): String =
    if (decimalPlaces == 0) value.toInt().toString()
    else String.format(Locale.US, "%.${decimalPlaces}f", value)
