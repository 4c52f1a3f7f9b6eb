package sh.hnet.comfychair.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import sh.hnet.comfychair.workflow.WorkflowEditorUiState

/**
 * Job: Collect model loaded state and update UI state when model is loaded
 */
internal class ModelLoadedCollector(
private val viewModel: WorkflowEditorViewModel
) : FlowCollector<Boolean> {
    /**
     * Only a true emission with a graph present rebuilds the definitions map; false emissions or a
     * null graph leave state unchanged.
     */
    override suspend fun emit(value: Boolean) {
        val graph = viewModel._uiState.value.graph
        if (value && graph != null) {
            // Model loaded - refresh nodeDefinitions map
            viewModel._uiState.value = viewModel._uiState.value.copy(
                nodeDefinitionsMap = viewModel.buildNodeDefinitionsMap(graph)
            )
        }
    }
}
