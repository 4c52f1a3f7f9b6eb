/*
 * Three Compose dialogs for the workflow flow: one to enter a workflow's details, and two that
 * list what a workflow lacks. The details dialog holds no state. The caller owns the type, name
 * and description, receives each edit through a callback, and passes the values back in. While
 * `isValidating` is true, the form shows a loading confirm and locks its inputs. The two list
 * dialogs both pass their strings to `InfoDialog` as monospace bullets, and the missing-nodes
 * dialog also offers a copy-to-clipboard action.
 */
package sh.hnet.comfychair.ui.components.workflow

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Rule
import androidx.compose.material.icons.rounded.ExtensionOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowType
import sh.hnet.comfychair.WorkflowTypeDisplay
import sh.hnet.comfychair.ui.components.dialogs.DialogDropdownField
import sh.hnet.comfychair.ui.components.dialogs.DialogTextField
import sh.hnet.comfychair.ui.components.dialogs.FormDialog
import sh.hnet.comfychair.ui.components.dialogs.InfoDialog

/**
 * Workflow name/type/description entry dialog.
 */
@Composable
fun WorkflowDetailsDialog(
    titleRes: Int,
    confirmLabelRes: Int,
    selectedType: WorkflowType?,
    onTypeSelected: (WorkflowType) -> Unit,
    name: String,
    onNameChange: (String) -> Unit,
    nameError: String?,
    description: String,
    onDescriptionChange: (String) -> Unit,
    isValidating: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    fileName: String? = null
) {
    // Confirm is enabled only when a type is chosen and the name has some non-whitespace
    // character, so a name of "   " keeps it disabled. `nameError` is only displayed and does not
    // gate confirm. The optional `fileName` becomes the subtitle.
    FormDialog(
        title = stringResource(titleRes),
        confirmText = stringResource(confirmLabelRes),
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        confirmEnabled = selectedType != null && name.isNotBlank(),
        isConfirmLoading = isValidating,
        subtitle = fileName
    ) {
        // The labels are resolved inside the composable content because `stringResource` needs a
        // composition, and they are rebuilt on every recomposition.
        val typeOptions = WorkflowTypeDisplay.allTypes.map { (type, resId) ->
            type to stringResource(resId)
        }
        // A null `selectedValue` means no type is picked yet, which also keeps confirm disabled.
        DialogDropdownField(
            label = stringResource(R.string.label_workflow_type),
            options = typeOptions,
            selectedValue = selectedType,
            onValueChange = onTypeSelected,
            enabled = !isValidating
        )

        DialogTextField(
            value = name,
            onValueChange = onNameChange,
            label = stringResource(R.string.label_workflow_name),
            error = nameError,
            enabled = !isValidating
        )

        // The description is optional, so leaving it blank never blocks confirm.
        DialogTextField(
            value = description,
            onValueChange = onDescriptionChange,
            label = stringResource(R.string.label_workflow_description),
            multiline = true,
            optional = true,
            enabled = !isValidating
        )
    }
}

/**
 * Lists the nodes missing on the server, with a button that copies their
 * names to the clipboard.
 */
@Composable
fun MissingNodesDialog(
    missingNodes: List<String>,
    onDismiss: () -> Unit
) {
    // This context is captured by the copy action for both the clipboard service and the toast.
    val context = LocalContext.current
    // The count is passed twice: first to choose the plural form, then as the format argument. For
    // 3 nodes, the form for 3 is filled with "3".
    InfoDialog(
        icon = Icons.Rounded.ExtensionOff,
        title = stringResource(R.string.title_missing_on_server),
        message = pluralStringResource(
            R.plurals.msg_missing_nodes_count,
            missingNodes.size,
            missingNodes.size
        ),
        onDismiss = onDismiss,
        bulletItems = missingNodes,
        monospaceItems = true,
        copyButtonLabel = stringResource(R.string.button_copy_names),
        onCopy = remember(context, missingNodes) {
            {
                // The enclosing `remember` keys on the context and the list, so the same lambda
                // survives recomposition until either changes.
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Names are joined one per line, so ["A", "B"] is copied as "A\nB".
                clipboard.setPrimaryClip(ClipData.newPlainText("nodes", missingNodes.joinToString("\n")))
                Toast.makeText(context, R.string.msg_names_copied, Toast.LENGTH_SHORT).show()
            }
        }
    )
}

/**
 * Lists the fields the workflow lacks for the given type.
 */
@Composable
fun MissingFieldsDialog(
    missingFields: List<String>,
    type: WorkflowType?,
    onDismiss: () -> Unit
) {
    // A null type yields an empty type name in the message instead of failing.
    val typeName = type?.let {
        stringResource(WorkflowTypeDisplay.getDisplayNameResId(it))
    } ?: ""
    // The heading text is formatted with the type's display name, and the missing fields are shown
    // below it as bullets.
    InfoDialog(
        icon = Icons.AutoMirrored.Rounded.Rule,
        title = stringResource(R.string.title_missing_fields),
        message = stringResource(
            R.string.msg_missing_fields_none,
            typeName
        ),
        onDismiss = onDismiss,
        bulletItems = missingFields,
        monospaceItems = true
    )
}
