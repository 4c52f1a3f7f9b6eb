/*
 * Draws the delete icon for a workflow row, tinted by whether the workflow is built in, with no
 * content description.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import sh.hnet.comfychair.WorkflowManager

internal class WorkflowListItemDeleteIcon(
    private val workflow: WorkflowManager.Workflow,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val deleteTint =
            if (workflow.isBuiltIn) {
                // Built-in workflows use onSurface at 0.38 alpha so the icon looks dimmed; user
                // workflows use the error color instead.
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
            } else {
                MaterialTheme.colorScheme.error
            }

        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
            tint = deleteTint,
        )
    }
}
