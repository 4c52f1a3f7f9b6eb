/*
 * Watches bottom sheet value changes and closes the node editor through the view model when the
 * sheet leaves its expanded state while a node is being edited.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.material3.SheetValue
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import sh.hnet.comfychair.viewmodel.WorkflowEditorViewModel

internal class SheetDismissCollector(
    private val viewModel: WorkflowEditorViewModel,
    private val editingNode: State<Boolean>,
) : FlowCollector<SheetValue> {
    override suspend fun emit(value: SheetValue) {
        if (value != SheetValue.Expanded && editingNode.value) {
            viewModel.dismissNodeEditor()
        }
    }
}
