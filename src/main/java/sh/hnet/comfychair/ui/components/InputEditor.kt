/*
 * Renders one editable node input and picks its control from the input's definition, or from the
 * runtime type of the current value when there is no definition. The text shown in a field is held
 * locally and apart from the value. This lets a half-typed number such as "-" stay on screen while
 * nothing is sent up. Every change leaves through onValueChange with a value of the type the input
 * expects, and a reset rewrites both the text and the value.
 */
package sh.hnet.comfychair.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.dialogs.DialogDropdownField
import sh.hnet.comfychair.ui.components.shared.TooltipIconButton
import sh.hnet.comfychair.workflow.optionValue

/**
 * The editor of one node input in the node values sheet: a list for inputs with options, a switch
 * for booleans, a text field for numbers and text (a number is passed on only once it parses). A
 * changed value offers its reset.
 */
@Composable
fun InputEditor(
    item: EditableInput,
    onValueChange: (Any) -> Unit,
    onReset: () -> Unit,
    context: Context,
) {
    val definition = item.definition
    val value = item.currentValue
    // Without a definition the type is inferred from the value: true gives BOOLEAN, 3 or 3L gives
    // INT, 2.5 gives FLOAT, and anything else, including null, gives STRING.
    val type = definition?.type ?: when (value) {
        is Boolean -> "BOOLEAN"
        is Int, is Long -> "INT"
        is Number -> "FLOAT"
        else -> "STRING"
    }
    // Keyed on the input name, so the text is rebuilt only when a different input takes this slot.
    // A value changed from outside does not rebuild it.
    var text by remember(item.name) { mutableStateOf(value?.toString().orEmpty()) }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.label, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            if (value != item.originalValue) {
                // Reset also rewrites the local text; otherwise the field would keep showing the
                // edited input after the value went back.
                TooltipIconButton(Icons.Rounded.Restore, context.getString(R.string.content_description_reset_value), onClick = {
                    text = item.originalValue?.toString().orEmpty()
                    onReset()
                })
            }
        }
        val options = definition?.options
        when {
            // Options take precedence over the type. A picked entry is mapped back through
            // optionValue, and the entry itself is sent when that mapping gives null.
            options != null -> DialogDropdownField(
                label = item.label,
                options = options.map { it to it },
                selectedValue = value?.toString(),
                onValueChange = { onValueChange(definition.optionValue(it) ?: it) },
            )
            // Any value other than Boolean true, including null, shows the switch as off.
            type == "BOOLEAN" -> Switch(checked = value == true, onCheckedChange = { onValueChange(it) })
            else -> {
                // The range hint appears only when both min and max are known.
                val range = if (definition?.min != null && definition.max != null) {
                    context.getString(R.string.node_editor_range_min_max, definition.min.toString(), definition.max.toString())
                } else {
                    null
                }
                // INT input parses as a Long and narrows to Int when it fits: "42" sends Int 42,
                // while "3000000000" sends a Long. Text that fails to parse updates only the
                // field. The field is multiline only for a STRING input whose definition marks it
                // multiline.
                OutlinedTextField(
                    value = text,
                    onValueChange = { input ->
                        text = input
                        when (type) {
                            "INT" -> input.trim().toLongOrNull()?.let { onValueChange(if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it) }
                            "FLOAT" -> input.trim().toDoubleOrNull()?.let(onValueChange)
                            else -> onValueChange(input)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = type != "STRING" || definition?.multiline != true,
                    supportingText = range?.let { { Text(it) } },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (type == "INT" || type == "FLOAT") KeyboardType.Number else KeyboardType.Text,
                    ),
                )
            }
        }
    }
}
