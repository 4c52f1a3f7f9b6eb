/*
 * Shows one menu item per workflow. Clicking an item passes that workflow's name to the callback,
 * then sets the shared expanded state to false so the menu closes.
 */
package sh.hnet.comfychair.ui.components.shared

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Menu items for the workflow dropdown; selecting one reports its name and closes the menu.
 */
internal class WorkflowDropdownMenuContent(
    private val workflows: List<WorkflowItemBase>,
    private val onWorkflowChange: (String) -> Unit,
    private val expanded: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: ColumnScope): Unit = with(scope) {
        // Items appear in list order, and an empty list shows no items.
        workflows.forEach { workflow ->
            DropdownMenuItem(
                text = {
                    DropdownItemContent(workflow = workflow)
                },
                onClick = remember(onWorkflowChange, workflow) {
                    {
                        // The click lambda is remembered per callback and workflow, so
                        // recompositions reuse it until either one changes.
                        onWorkflowChange(workflow.name)
                        expanded.value = false
                    }
                },
                contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding
            )
        }
    }
}
