/*
 * Compose dialogs for making a subgraph, renaming a subgraph, renaming an instance and renaming a
 * subgraph port. Each dialog keeps the typed name in remembered state, along with a submitted
 * flag. The flag means an error appears only after a confirm attempt, and the next edit clears it.
 * Confirming, whether through the dialog button or the keyboard done action passed to NameField,
 * hands the trimmed name to the caller only when it passes validation. Otherwise the dialog stays
 * open and shows the error.
 */
package sh.hnet.comfychair.ui.components.workflow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.dialogs.DialogTextField
import sh.hnet.comfychair.ui.components.dialogs.FormDialog

// Longest name accepted; longer input is cut off while typing.
private const val MAX_NAME_LENGTH = 45

/**
 * The cap is applied in the change handler, so pasting 60 characters keeps only the first 45. The
 * counter is built from the current length and the cap. onDone runs the same confirm action as the
 * dialog button.
 */
@Composable
private fun NameField(name: String, onChange: (String) -> Unit, error: String?, onDone: () -> Unit) {
    DialogTextField(
        value = name, onValueChange = { onChange(it.take(MAX_NAME_LENGTH)) },
        label = stringResource(R.string.sg_name), error = error,
        supportingText = stringResource(R.string.sg_name_count, name.length, MAX_NAME_LENGTH),
        onDone = onDone,
    )
}

@Composable
fun NewSubgraphDialog(
    nodes: Int,
    inputs: Int,
    outputs: Int,
    onMake: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var name by remember { mutableStateOf("") }
    // Hides the empty-name error until a confirm attempt. The change handler resets it to false,
    // so the error disappears once typing resumes.
    var submitted by remember { mutableStateOf(false) }
    val error = if (submitted && name.isBlank()) stringResource(R.string.sg_error_name_empty) else null
    // submitted is set before the check so that a blank attempt shows the error. Input of only
    // spaces counts as blank and makes nothing, while "  a " is passed on as "a". Closing the
    // dialog after success is left to the caller.
    val confirm = { submitted = true; if (name.isNotBlank()) onMake(name.trim()) }

    FormDialog(
        title = stringResource(R.string.sg_new_title),
        confirmText = stringResource(R.string.sg_make_confirm),
        onConfirm = confirm,
        onDismiss = onDismiss,
    ) {
        Column {
            // Each string resource is paired with its count, so the summary lines render in a
            // fixed order: nodes, then inputs, then outputs.
            listOf(
                R.string.sg_new_nodes to nodes,
                R.string.sg_new_inputs to inputs,
                R.string.sg_new_outputs to outputs,
            ).forEach { (id, count) ->
                Text(stringResource(id, count), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        NameField(name, { name = it; submitted = false }, error, confirm)
    }
}

@Composable
fun RenameSubgraphDialog(current: String, usedCount: Int, onRename: (String) -> Unit, onDismiss: () -> Unit) {
    // The field starts filled with the current name. remember has no key, so a later change to
    // current does not reset what the user has typed.
    var name by remember { mutableStateOf(current) }
    var submitted by remember { mutableStateOf(false) }
    val error = if (submitted && name.isBlank()) stringResource(R.string.sg_error_name_empty) else null
    val confirm = { submitted = true; if (name.isNotBlank()) onRename(name.trim()) }

    FormDialog(
        title = stringResource(R.string.sg_rename),
        confirmText = stringResource(R.string.button_rename),
        onConfirm = confirm,
        onDismiss = onDismiss,
    ) {
        // The shared-use notice appears only when more than one use exists, for example when
        // usedCount is 3.
        if (usedCount > 1) {
            Text(
                stringResource(R.string.sg_rename_used, usedCount),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        NameField(name, { name = it; submitted = false }, error, confirm)
    }
}

@Composable
fun RenameInstanceDialog(
    current: String,
    usedCount: Int,
    onRename: (name: String, applyToAll: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    var name by remember { mutableStateOf(current) }
    var submitted by remember { mutableStateOf(false) }
    // Starts unticked, so the rename applies only to this instance unless the user opts in. The
    // value is passed to onRename as its second argument.
    var renameAll by remember { mutableStateOf(false) }
    val error = if (submitted && name.isBlank()) stringResource(R.string.sg_error_name_empty) else null
    val confirm = { submitted = true; if (name.isNotBlank()) onRename(name.trim(), renameAll) }

    FormDialog(
        title = stringResource(R.string.title_node_editor_rename),
        confirmText = stringResource(R.string.button_rename),
        onConfirm = confirm,
        onDismiss = onDismiss,
    ) {
        NameField(name, { name = it; submitted = false }, error, confirm)
        if (usedCount > 1) {
            // The whole row is toggleable with the checkbox role and is at least 48dp tall, so a
            // tap anywhere on it flips renameAll.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .toggleable(value = renameAll, role = Role.Checkbox, onValueChange = { renameAll = it }),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null handler leaves click handling to the row's toggleable, so each tap is
                // handled once.
                Checkbox(checked = renameAll, onCheckedChange = null)
                Spacer(Modifier.width(12.dp))
                Text(stringResource(R.string.sg_rename_all, usedCount), style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

@Composable
fun RenameSubgraphPortDialog(
    input: Boolean,
    current: String,
    taken: Collection<String>,
    onRename: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var name by remember { mutableStateOf(current) }
    var submitted by remember { mutableStateOf(false) }
    val trimmed = name.trim()
    // A name equal to current is never flagged. For example, with current "seed" and taken
    // containing "seed" and "steps", typing "seed " trims to "seed" and passes, while "steps" is
    // flagged as a duplicate.
    val duplicate = trimmed != current && trimmed in taken
    // Blank is checked before duplicate, so input of only spaces gets the empty-name message. The
    // duplicate message names an input or an output depending on the input flag and includes the
    // trimmed name.
    val error = when {
        !submitted -> null
        name.isBlank() -> stringResource(R.string.sg_error_name_empty)
        duplicate -> stringResource(if (input) R.string.sg_error_input_taken else R.string.sg_error_output_taken, trimmed)
        else -> null
    }
    // Both blank and duplicate names block onRename. duplicate is recomputed on every
    // recomposition, so it always reflects the latest text.
    val confirm = { submitted = true; if (name.isNotBlank() && !duplicate) onRename(trimmed) }

    FormDialog(
        title = stringResource(if (input) R.string.sg_rename_input else R.string.sg_rename_output),
        confirmText = stringResource(R.string.button_rename),
        onConfirm = confirm,
        onDismiss = onDismiss,
    ) {
        NameField(name, { name = it; submitted = false }, error, confirm)
    }
}
