/*
 * Draws the delete button's text for a workflow row, using the same tint rule as the delete icon
 * so label and icon always match.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager

internal class WorkflowListItemDeleteLabel(
    private val workflow: WorkflowManager.Workflow,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val deleteLabel = stringResource(R.string.button_delete_workflow)
        // Built-in workflows get a dimmed label
        val deleteTint =
            if (workflow.isBuiltIn) {
                // The 0.38 alpha on onSurface is the same value the icon uses, so both parts of
                // the button dim together.
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
            } else {
                // User-created workflows show the label in the error color.
                MaterialTheme.colorScheme.error
            }

        Text(
            text = deleteLabel,
            color = deleteTint,
        )
    }
}
