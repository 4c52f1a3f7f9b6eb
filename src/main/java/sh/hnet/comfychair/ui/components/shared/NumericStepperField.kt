package sh.hnet.comfychair.ui.components.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode
import sh.hnet.comfychair.util.StepperMath

/**
 * A reusable numeric input field with plus/minus stepper buttons.
 *
 * Features:
 * - Minus button (leading icon) decreases value by step
 * - Plus button (trailing icon) increases value by step
 * - Manual text input is also supported
 * - Configurable min/max bounds (null = unbounded)
 * - Configurable decimal precision
 * - Optional tooltip support via the label
 *
 * @param value Current value as string
 * @param onValueChange Callback when value changes (passes formatted string)
 * @param label Field label
 * @param min Minimum allowed value (null for unbounded)
 * @param max Maximum allowed value (null for unbounded)
 * @param step Increment/decrement amount
 * @param decimalPlaces Number of decimal places to display (0 for integers)
 * @param error Error message to display (null for no error)
 * @param hint Helper text to display below the field
 * @param tooltip Explanatory text that can be toggled from the label
 * @param enabled Whether the field is enabled
 * @param modifier Modifier for the root element
 */
@Composable
fun NumericStepperField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    min: Number?,
    max: Number?,
    step: Number,
    decimalPlaces: Int = 0,
    error: String? = null,
    hint: String? = null,
    tooltip: String? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // An empty or non-numeric value parses to null, which leaves both stepper buttons disabled
    // until the text is a valid number again. Trimming first lets stray spaces still parse.
    val currentValue = value.trim().toBigDecimalOrNull()
    // Bounds go through toString rather than a double conversion, so a Double 0.1 becomes exactly
    // 0.1. A bound whose text doesn't parse, such as NaN, is treated as absent.
    val minBigDecimal = min?.toString()?.toBigDecimalOrNull()
    val maxBigDecimal = max?.toString()?.toBigDecimalOrNull()
    // A step whose text doesn't parse falls back to 1.
    val stepBigDecimal = step.toString().toBigDecimalOrNull() ?: BigDecimal.ONE

    // Both targets are computed once per composition, so each button's enabled state and its click
    // use the same value. A null result means no step is possible and disables that button.
    val decrementedValue = currentValue?.let { StepperMath.decrement(it, minBigDecimal, maxBigDecimal, stepBigDecimal) }
    val incrementedValue = currentValue?.let { StepperMath.increment(it, minBigDecimal, maxBigDecimal, stepBigDecimal) }

    val canDecrement = enabled && decrementedValue != null
    val canIncrement = enabled && incrementedValue != null

    var tooltipVisible by remember { mutableStateOf(false) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The decimal keyboard is offered only when fractional digits are expected.
        val keyboardType = if (decimalPlaces > 0) KeyboardType.Decimal else KeyboardType.Number
        // Center the numeric value between the +/- buttons.
        val centeredNumberStyle =
            LocalTextStyle.current.copy(textAlign = TextAlign.Center)

        // Typed text is passed to onValueChange as is, unformatted and unclamped. Only the buttons
        // emit values formatted by formatValue.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = { TooltipLabel(label, tooltip, tooltipVisible) { tooltipVisible = !tooltipVisible } },
            leadingIcon = {
                IconButton(
                    onClick = {
                        decrementedValue?.let { newVal ->
                            onValueChange(formatValue(newVal, decimalPlaces))
                        }
                    },
                    enabled = canDecrement,
                ) {
                    Icon(
                        imageVector = Icons.Default.Remove,
                        contentDescription = "Decrease",
                    )
                }
            },
            trailingIcon = {
                IconButton(
                    onClick = {
                        incrementedValue?.let { newVal ->
                            onValueChange(formatValue(newVal, decimalPlaces))
                        }
                    },
                    enabled = canIncrement,
                ) {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "Increase",
                    )
                }
            },
            supportingText = error?.let { msg -> { Text(msg) } },
            isError = error != null,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            textStyle = centeredNumberStyle,
            shape = RoundedCornerShape(28.dp),
        )

        // Hint text (below field, not shown when error is present)
        if (error == null) {
            hint?.let { hintText ->
                Text(
                    text = hintText,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 16.dp, top = 4.dp),
                )
            }
        }

        ExpandableTooltip(tooltip, tooltipVisible)
    }
}

/**
 * Formats a BigDecimal value with the specified number of decimal places.
 */
private fun formatValue(value: BigDecimal, decimalPlaces: Int): String {
    // HALF_UP rounds halves away from zero: 2.345 at 2 places gives 2.35, and 2.5 at 0 places
    // gives 3.
    val scaled = value.setScale(decimalPlaces, RoundingMode.HALF_UP)
    // toPlainString avoids exponent notation, so a value like 1E+3 is written as 1000.
    return scaled.toPlainString()
}
