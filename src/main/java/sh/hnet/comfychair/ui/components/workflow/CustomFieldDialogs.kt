/*
 * Provides Compose dialogs for naming custom workflow fields. fieldTypeDescription turns a value
 * type and optional bounds into a label that callers pass in as typeDescription. NewFieldDialog,
 * EditFieldDialog and BuiltInFieldDialog each keep the typed name, plus an attempted flag, in
 * remembered local state. They share rememberNameError, so a validation error shows only after a
 * confirm or Done action and clears on the next keystroke. Each dialog reports its result through
 * its callbacks (onAdd, onSave, onDelete, onAddValue) and does not change the field model itself.
 */
package sh.hnet.comfychair.ui.components.workflow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.floor
import sh.hnet.comfychair.R
import sh.hnet.comfychair.model.CustomField
import sh.hnet.comfychair.model.CustomFields
import sh.hnet.comfychair.model.FieldTarget
import sh.hnet.comfychair.model.FieldValueType
import sh.hnet.comfychair.ui.components.dialogs.DialogTextField
import sh.hnet.comfychair.ui.components.dialogs.FormDialog
import sh.hnet.comfychair.ui.components.settings.groupShapes
import sh.hnet.comfychair.ui.components.shared.boldNamesResource

/**
 * Human-readable type description for dialogs, including range when relevant.
 */
@Composable
fun fieldTypeDescription(type: FieldValueType, min: Number?, max: Number?): String {
    // The when is an expression over every FieldValueType, so Kotlin requires it to be exhaustive
    // and a new enum value will not compile until it gets a label here.
    val label = stringResource(
        when (type) {
            FieldValueType.INT -> R.string.label_field_type_int
            FieldValueType.FLOAT -> R.string.label_field_type_float
            FieldValueType.BOOLEAN -> R.string.label_field_type_bool
            FieldValueType.LIST -> R.string.label_field_type_list
            FieldValueType.STRING -> R.string.label_field_type_text
        }
    )
    // A range is appended only when both bounds are non-null and the type is INT or FLOAT; one
    // missing bound, or bounds on a BOOLEAN, LIST or STRING type, yield the bare label.
    if (min != null && max != null && (type == FieldValueType.INT || type == FieldValueType.FLOAT)) {
        return stringResource(
            R.string.label_field_type_with_range,
            label,
            stringResource(R.string.node_editor_range_min_max, formatBound(min), formatBound(max))
        )
    }
    return label
}

/**
 * Prints whole numbers without a decimal part, so a FLOAT bound of 5.0 shows as "5" while 2.5
 * stays "2.5" through value.toString().
 */
private fun formatBound(value: Number): String {
    val dbl = value.toDouble()
    // The 1e15 limit keeps the Long conversion within the range where doubles hold integers
    // exactly; NaN fails the floor test and infinities fail the limit, so both fall back to
    // toString().
    return if (dbl == floor(dbl) && abs(dbl) < 1e15) dbl.toLong().toString() else value.toString()
}

/**
 * Get an inline error message for a field name, or null if valid/not yet attempted.
 */
@Composable
private fun rememberNameError(
    name: String,
    attempted: Boolean,
    isTaken: (String) -> Boolean
): String? {
    // Both messages are resolved on every composition, whichever branch is returned; the taken
    // message embeds the trimmed name.
    val emptyError = stringResource(R.string.error_field_name_empty)
    val takenError = stringResource(R.string.error_field_name_taken, name.trim())
    // The order matters: nothing shows before an attempt, and a blank name reports the empty error
    // without ever calling isTaken.
    return when {
        !attempted -> null
        name.isBlank() -> emptyError
        // isTaken receives the name exactly as typed, untrimmed; each caller decides how to treat
        // whitespace.
        isTaken(name) -> takenError
        else -> null
    }
}

@Composable
fun NewFieldDialog(
    inputName: String,
    nodeTitle: String,
    typeDescription: String,
    isTaken: (String) -> Boolean,
    onAdd: (name: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The name starts empty, so confirming straight away sets attempted and shows the empty-name
    // error instead of calling onAdd.
    var name by remember { mutableStateOf("") }
    var attempted by remember { mutableStateOf(false) }
    val error = rememberNameError(name, attempted, isTaken)

    // Setting attempted before the check makes a rejected confirm show its error; onAdd only ever
    // receives a trimmed, non-blank name.
    FormDialog(
        title = stringResource(R.string.title_new_field),
        confirmText = stringResource(R.string.button_add),
        onConfirm = {
            attempted = true
            if (name.isNotBlank() && !isTaken(name)) onAdd(name.trim())
        },
        onDismiss = onDismiss,
    ) {
        Text(
            text = boldNamesResource(
                R.string.label_new_field_context,
                inputName, nodeTitle, typeDescription
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Input is cut to MAX_NAME_LENGTH, and every edit resets attempted so the error hides
        // until the next confirm; onDone repeats the confirm logic for the keyboard action.
        DialogTextField(
            value = name,
            onValueChange = { name = it.take(CustomFields.MAX_NAME_LENGTH); attempted = false },
            label = stringResource(R.string.label_field_name),
            error = error,
            contentDescription = stringResource(R.string.desc_field_name, name.length, CustomFields.MAX_NAME_LENGTH),
            onDone = {
                attempted = true
                if (name.isNotBlank() && !isTaken(name)) onAdd(name.trim())
            }
        )
    }
}

@Composable
fun EditFieldDialog(
    field: CustomField,
    typeDescription: String,
    targetLines: List<Pair<FieldTarget, Pair<String, String>>>,
    isTaken: (String) -> Boolean,
    onSave: (newName: String, targets: List<FieldTarget>) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    onAddValue: ((name: String, targets: List<FieldTarget>) -> Unit)? = null,
) {
    // remember has no key, so these values are seeded from field once; a different field passed in
    // later does not reset the typed name or target list.
    var name by remember { mutableStateOf(field.name) }
    var attempted by remember { mutableStateOf(false) }
    // Target removals change only this local copy; the field's targets change only when the caller
    // acts on onSave.
    var targets by remember { mutableStateOf(field.targets) }
    val error = rememberNameError(name, attempted, isTaken)

    // Saving needs a valid name and at least one target; confirmEnabled disables the button for an
    // empty list, and the destructive action calls onDelete with no validation.
    FormDialog(
        title = stringResource(R.string.title_edit_field),
        confirmText = stringResource(R.string.button_save),
        onConfirm = {
            attempted = true
            if (name.isNotBlank() && !isTaken(name) && targets.isNotEmpty()) {
                onSave(name.trim(), targets)
            }
        },
        onDismiss = onDismiss,
        confirmEnabled = targets.isNotEmpty(),
        destructiveText = stringResource(R.string.button_delete_field),
        onDestructive = onDelete,
    ) {
        Text(
            text = typeDescription,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        DialogTextField(
            value = name,
            onValueChange = { name = it.take(CustomFields.MAX_NAME_LENGTH); attempted = false },
            label = stringResource(R.string.label_field_name),
            error = error,
            contentDescription = stringResource(R.string.desc_field_name, name.length, CustomFields.MAX_NAME_LENGTH)
        )

        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                stringResource(R.string.title_field_fills),
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier
                    .padding(bottom = 6.dp)
                    .semantics(mergeDescendants = false) { heading() }
            )
            // Only lines whose target is still in targets are listed, in targetLines order;
            // totalItems also counts the add-value row so it gets the last group shape, e.g. 3
            // targets plus the row give 4 items, with targets at indices 0 to 2.
            val filtered = targetLines.filter { (t, _) -> targets.contains(t) }
            val totalItems = filtered.size + if (onAddValue != null) 1 else 0
            filtered.forEachIndexed { index, (target, titleAndInput) ->
                val (readable, value) = titleAndInput
                val shapes = groupShapes(index, totalItems)
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = shapes.shape,
                    color = MaterialTheme.colorScheme.surfaceContainerHighest
                ) {
                    Row(
                        modifier = Modifier
                            .padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .semantics(mergeDescendants = true) {}
                        ) {
                            Text(
                                text = readable,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Text(
                                text = value,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Removing the final target empties the list, which shows the error text
                        // below and disables Save.
                        IconButton(
                            onClick = {
                                targets = targets - target
                            }
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.Close,
                                contentDescription = stringResource(
                                    R.string.content_description_remove_field_value,
                                    readable, value
                                  ),
                            )
                        }
                    }
                }
            }
            if (onAddValue != null) {
                // The add-value row always takes index totalItems - 1, closing the group after the
                // target rows.
                val shapes = groupShapes(totalItems - 1, totalItems)
                // onAddValue is passed the current unsaved name, untrimmed, and the current target
                // list, so the caller can carry the edits over.
                SegmentedListItem(
                    onClick = { onAddValue(name, targets) },
                    shapes = shapes,
                    colors = ListItemDefaults.segmentedColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHighest
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    leadingContent = {},
                    content = {}
                )
            }
            // Shown whenever every target has been removed, to explain why Save is disabled.
            if (targets.isEmpty()) {
                Text(
                    text = stringResource(R.string.error_field_needs_value),
                    modifier = Modifier.padding(start = 16.dp, top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}

@Composable
fun BuiltInFieldDialog(
    builtInName: String,
    label: String?,
    targetLines: List<Pair<String, String>>,
    isTaken: (String) -> Boolean,
    onSave: (label: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // The text starts as the custom label if one exists, otherwise as the built-in name.
    var nameInput by remember { mutableStateOf(label ?: builtInName) }
    var attempted by remember { mutableStateOf(false) }
    // Input counts as a reset when it is blank or trims to the built-in name; with builtInName
    // "Seed", both "" and " Seed " are resets.
    val isReset = nameInput.isBlank() || nameInput.trim() == builtInName
    // A blank entry is checked as the built-in name, so clearing the text never triggers the
    // empty-name error.
    val effectiveName = if (nameInput.isBlank()) builtInName else nameInput
    // The lookup is skipped for a reset, so the built-in name is never reported as taken.
    val error = rememberNameError(effectiveName, attempted) { n -> !isReset && isTaken(n) }

    FormDialog(
        title = stringResource(R.string.title_edit_field),
        confirmText = stringResource(R.string.button_save),
        onConfirm = {
            attempted = true
            if (isReset) onSave(null)
            else if (!isTaken(nameInput)) onSave(nameInput.trim())
        },
        onDismiss = onDismiss,
    ) {
        Text(
            text = boldNamesResource(R.string.label_builtin_field_context, builtInName),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // As in the other dialogs, edits are length-capped and clear attempted, and onDone mirrors
        // the confirm branch exactly.
        DialogTextField(
            value = nameInput,
            onValueChange = { nameInput = it.take(CustomFields.MAX_NAME_LENGTH); attempted = false },
            label = stringResource(R.string.label_field_name),
            error = error,
            onDone = {
                attempted = true
                if (isReset) onSave(null)
                else if (!isTaken(nameInput)) onSave(nameInput.trim())
            },
            contentDescription = stringResource(
                R.string.desc_builtin_field_name, builtInName, nameInput.length, CustomFields.MAX_NAME_LENGTH
            ),
            trailingIcon = if (!isReset) {
                {
                    IconButton(
                        onClick = { nameInput = builtInName }
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.RestartAlt,
                            contentDescription = stringResource(
                                R.string.content_description_use_builtin_name,
                                builtInName
                            )
                        )
                    }
                }
            } else null
        )

        // In this dialog the filled targets are read-only: the section is omitted when there are
        // none, and the rows have no remove buttons.
        if (targetLines.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    stringResource(R.string.title_field_fills),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier
                        .padding(bottom = 6.dp)
                        .semantics(mergeDescendants = false) { heading() }
                )
                targetLines.forEachIndexed { index, (target, value) ->
                    val shapes = groupShapes(index, targetLines.size)
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = shapes.shape,
                        color = MaterialTheme.colorScheme.surfaceContainerHighest
                    ) {
                        // Merging descendants lets accessibility services read each row's target
                        // and value as one item.
                        Column(
                            modifier = Modifier
                                .padding(horizontal = 16.dp, vertical = 10.dp)
                                .semantics(mergeDescendants = true) {}
                        ) {
                            Text(
                                text = target,
                                style = MaterialTheme.typography.bodyLarge
                            )
                            Text(
                                text = value,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
        }
    }
}
