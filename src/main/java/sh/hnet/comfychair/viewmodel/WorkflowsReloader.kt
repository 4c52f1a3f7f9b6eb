package sh.hnet.comfychair.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Reloads the workflow list whenever the upstream version value is emitted.
 */
internal class WorkflowsReloader(
    private val viewModel: ImageToImageViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // The value is ignored; every emission, even a repeat, reloads.
        viewModel.loadWorkflows()
    }
}
