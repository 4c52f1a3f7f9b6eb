/*
 * Gives pickers one shared view of a workflow, a name and a shown label, and draws that label as a
 * one-line dropdown entry that ends with an ellipsis when too long.
 */
package sh.hnet.comfychair.ui.components.shared

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/** A workflow offered in a picker: [name] identifies it, [displayName] is what is shown. */
interface WorkflowItemBase {
    val name: String
    val displayName: String
}

/** The text of one workflow in a dropdown menu. */
@Composable
fun DropdownItemContent(workflow: WorkflowItemBase) {
    Text(workflow.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
