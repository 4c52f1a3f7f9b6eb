package sh.hnet.comfychair.ui.components.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import java.util.Locale

import sh.hnet.comfychair.R

/**
 * Renders a row of up to two [NumericStepperField]s separated by a small horizontal gap.
 *
 * This composable does NOT render its own card wrapper -- callers provide the surrounding
 * layout (Column / Card / Row).
 *
 * @param value1 Current value string for the first field.
 * @param label1 Label for the first field.
 * @param onValue1Change Callback when the first field value changes.
 * @param unit1 Optional unit suffix for the first field (e.g. "px").
 * @param show1 Whether the first field should be visible.
 * @param min1 Minimum allowed value for the first field.
 * @param max1 Maximum allowed value for the first field.
 * @param step1 Step amount for the first field.
 * @param decimals1 Display decimal places for the first field (0 = integer).
 * @param value2 Current value string for the second field.
 * @param label2 Label for the second field.
 * @param onValue2Change Callback when the second field value changes.
 * @param unit2 Optional unit suffix for the second field.
 * @param show2 Whether the second field should be visible.
 * @param min2 Minimum allowed value for the second field.
 * @param max2 Maximum allowed value for the second field.
 * @param step2 Step amount for the second field.
 * @param decimals2 Display decimal places for the second field (0 = integer).
 * @param modifier Modifier for the outer row.
 */
@Composable
fun StepperInputRow(
    value1: String,
    label1: String,
    onValue1Change: (String) -> Unit,
    unit1: String?,
    show1: Boolean,
    min1: Float,
    max1: Float,
    step1: Float,
    decimals1: Int = 0,
    value2: String,
    label2: String,
    onValue2Change: (String) -> Unit,
    unit2: String?,
    show2: Boolean,
    min2: Float,
    max2: Float,
    step2: Float,
    decimals2: Int = 0,
    modifier: Modifier = Modifier
) {
    // With neither field visible, return before building range strings or an empty full-width row.
    if (!show1 && !show2) return

    val range1 = stringResource(
        R.string.node_editor_range_min_max,
        formatRangeValue(min1, decimals1),
        formatRangeValue(max1, decimals1)
    )
    val range2 = stringResource(
        R.string.node_editor_range_min_max,
        formatRangeValue(min2, decimals2),
        formatRangeValue(max2, decimals2)
    )

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (show1) {
            // Each visible field has weight 1f, so two fields split the width evenly and a lone
            // field fills the whole row.
            NumericStepperField(
                value = value1,
                onValueChange = onValue1Change,
                label = label1,
                step = step1,
                minValue = min1,
                maxValue = max1,
                decimalPlaces = decimals1,
                unit = unit1,
                rangeDisplay = range1,
                responsiveSizing = false,
                modifier = Modifier.weight(1f)
            )
        }

        // The gap goes only between two visible fields, so a single field has no stray leading or
        // trailing space.
        if (show1 && show2) {
            Spacer(Modifier.width(8.dp))
        }

        if (show2) {
            NumericStepperField(
                value = value2,
                onValueChange = onValue2Change,
                label = label2,
                step = step2,
                minValue = min2,
                maxValue = max2,
                decimalPlaces = decimals2,
                unit = unit2,
                rangeDisplay = range2,
                responsiveSizing = false,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Builds the min and max text shown under a field, using the same decimal places as the field's
 * value. decimalPlaces must not be negative, or the format pattern would not parse.
 */
private fun formatRangeValue(value: Float, decimalPlaces: Int): String {
    return if (decimalPlaces == 0) {
        // toInt() truncates toward zero, so 2.7 shows as "2" and -0.5 shows as "0".
        value.toInt().toString()
    } else {
        // Locale.US keeps a dot as the decimal separator on every device. For example, 1.5 with 2
        // places gives "1.50".
        String.format(Locale.US, "%.${decimalPlaces}f", value)
    }
}
