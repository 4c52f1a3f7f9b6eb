/*
 * Builds and renders a workflow's custom fields. customFieldEntries looks up the workflow manifest
 * and resolves each field's first target, through Subgraphs.realInput, to a node type and input
 * name. It then looks up that input's definition in the connection's node type registry.
 * CustomFieldControl picks a control by FieldValueType and takes bounds, step, options and the
 * multiline flag from that definition when present. Every edit is reported to the caller as a raw
 * value paired with a validation error. Because the definition can be null, each branch carries
 * its own fallback; customFieldsSummary and isListRow support the surrounding layout.
 */
package sh.hnet.comfychair.ui.components.config

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.util.Locale
import org.json.JSONObject
import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.model.FieldValueType
import sh.hnet.comfychair.ui.components.shared.ChoiceRow
import sh.hnet.comfychair.ui.components.shared.NumericStepperField
import sh.hnet.comfychair.util.ValidationUtils
import sh.hnet.comfychair.workflow.Subgraphs

/** Resolves a workflow's custom fields to their input definitions, when the node type registry is populated. */
fun customFieldEntries(workflowId: String): List<CustomFieldEntry> {
    // An unknown workflow id gives an empty list, as does a manifest with no custom fields.
    val manifest = WorkflowManager.getWorkflowById(workflowId) ?: return emptyList()
    val customFields = manifest.customFields
    if (customFields.isEmpty()) return emptyList()

    // Unparseable JSON becomes null instead of throwing; entries are still built, with a null
    // definition.
    val workflow = runCatching { JSONObject(manifest.jsonContent) }.getOrNull()
    val registry = ConnectionManager.nodeTypeRegistry

    return customFields.map { field ->
        val target = field.targets.first()
        // When the workflow is null or realInput yields null, the node type is null and the input
        // name stays as targeted.
        val (nodeType, resolvedInput) = workflow?.let { Subgraphs.realInput(it, target.nodeId, target.input) }
            ?: (null to target.input)

        CustomFieldEntry(
            field = field,
            definition = if (nodeType != null && registry.isPopulated) {
                registry.getInputDefinition(nodeType, resolvedInput)
            } else {
                null
            },
        )
    }
}

/** One-line summary listing each custom field's effective value. */
@Composable
fun customFieldsSummary(entries: List<CustomFieldEntry>, values: Map<String, String?>): String {
    // A field missing from the map, or mapped to null, shows its default instead.
    return entries.map { entry ->
        stringResource(R.string.label_name_value, entry.field.name, values[entry.field.id] ?: entry.field.default)
    }.joinToString(", ")
}

/**
 * Renders one custom field with the control matching its type, validating against the resolved
 * input definition when available. Reports edits via [onValueChange] as a (raw, error) pair.
 */
@Composable
fun CustomFieldControl(
    entry: CustomFieldEntry,
    value: String,
    error: String?,
    onValueChange: (String, String?) -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(20.dp),
) {
    val context = LocalContext.current
    val field = entry.field
    val label = field.name
    val definition = entry.definition
    val fieldModifier = modifier.fillMaxWidth()

    when (field.type) {
        FieldValueType.INT -> {
            // Bounds are truncated to Long, so a definition min of 2.7 becomes 2.
            val min = definition?.min?.toLong()
            val max = definition?.max?.toLong()
            // min and max are remember keys, so validation is rebuilt when the bounds change
            // instead of checking against stale ones.
            val onIntChange = remember(onValueChange, context, min, max) {
                { input: String ->
                    onValueChange(input, ValidationUtils.validateWholeNumber(input, context, min, max))
                }
            }
            NumericStepperField(
                value = value,
                onValueChange = onIntChange,
                label = label,
                min = min,
                max = max,
                step = definition?.step?.toLong()?.takeIf { it > 0 } ?: 1L,
                decimalPlaces = 0,
                error = error,
                hint = rangeHint(min, max),
                modifier = fieldModifier,
            )
        }
        FieldValueType.FLOAT -> {
            val min = definition?.min?.toDouble()
            val max = definition?.max?.toDouble()
            // A missing or non-positive step becomes 0.1.
            val step = definition?.step?.toDouble()?.takeIf { it > 0 } ?: 0.1
            val onFloatChange = remember(onValueChange, context, min, max) {
                { input: String ->
                    onValueChange(input, ValidationUtils.validateFloat(input, context, min?.toFloat(), max?.toFloat()))
                }
            }
            // The step's own decimal places set the display precision, clamped to 1..6: a step of
            // 0.25 gives scale 2, a step of 5.0 strips to 5 (scale 0) and becomes 1, and 1.0E-8
            // (scale 8) becomes 6.
            val decimals = remember(step) { BigDecimal(step.toString()).stripTrailingZeros().scale().coerceIn(1, 6) }
            NumericStepperField(
                value = value,
                onValueChange = onFloatChange,
                label = label,
                min = min,
                max = max,
                step = step,
                decimalPlaces = decimals,
                error = error,
                hint = rangeHint(definition?.min, definition?.max),
                modifier = fieldModifier,
            )
        }
        FieldValueType.BOOLEAN -> {
            // The whole row toggles the switch; the Switch itself is non-interactive to avoid double toggling.
            val checked = value.trim().lowercase(Locale.ROOT) == "true"
            SegmentedListItem(
                onClick = remember(onValueChange, checked) { { onValueChange((!checked).toString(), null) } },
                shapes = ListItemDefaults.shapes(shape = shape),
                modifier = fieldModifier,
                colors = ListItemDefaults.segmentedColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
                trailingContent = { Switch(checked = checked, onCheckedChange = null) },
            ) { Text(label) }
        }
        FieldValueType.LIST -> {
            // Fall back to the current value as the only option when the definition carries none,
            // so the row never renders blank.
            val options = definition?.options ?: listOf(value)
            val onListChange = remember<(String) -> Unit>(onValueChange) { { selected -> onValueChange(selected, null) } }
            // Options are shown as file paths when any definition option contains a slash or
            // backslash; the fallback value alone never triggers this.
            val displayPath = definition?.options.orEmpty().any { '/' in it || '\\' in it }
            ChoiceRow(
                label = label,
                selectedValue = value,
                options = options,
                onValueChange = onListChange,
                shape = shape,
                modifier = fieldModifier,
                isFile = displayPath,
            )
        }
        FieldValueType.STRING -> {
            // Without a definition, strings render as a single-line field.
            val multiline = definition?.multiline == true
            val onStringChange = remember<(String) -> Unit>(onValueChange, context) {
                { input: String ->
                    onValueChange(input, ValidationUtils.validateString(input, context = context))
                }
            }
            OutlinedTextField(
                value = value,
                onValueChange = onStringChange,
                modifier = fieldModifier,
                label = { Text(label) },
                supportingText = error?.let { { Text(it) } },
                isError = error != null,
                singleLine = !multiline,
                maxLines = if (multiline) 8 else 1,
                minLines = if (multiline) 3 else 1,
                shape = RoundedCornerShape(if (multiline) 24.dp else 28.dp),
            )
        }
    }
}

/** "min–max" hint for ranged numeric fields, or null when the definition carries no bounds. */
@Composable
private fun rangeHint(min: Number?, max: Number?): String? = when {
    // With both bounds, min 0 and max 1.0 are shown as "0" and "1".
    min != null && max != null -> stringResource(R.string.node_editor_range_min_max, bound(min), bound(max))
    min != null -> stringResource(R.string.node_editor_range_min, bound(min))
    max != null -> stringResource(R.string.node_editor_range_max, bound(max))
    else -> null
}

/** Formats a numeric bound without exponents or trailing ".0" (e.g. 2 not 2.0E+0, 0.5 not 0.50). */
private fun bound(value: Number): String = BigDecimal(value.toString()).stripTrailingZeros().toPlainString()

/**
 * Whether a custom field renders as a single list-item row (label on the left, toggle/selector on the
 * right) rather than a full-width input.
 */
fun CustomFieldEntry.isListRow(): Boolean =
    field.type == FieldValueType.BOOLEAN || field.type == FieldValueType.LIST
