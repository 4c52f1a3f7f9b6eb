package sh.hnet.comfychair.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/** Reloads workflows on each emitted value. */
internal class LoadWorkflowsCollector(
    private val model: TextToImageViewModel
) : FlowCollector<Long> {
    /**
     * The emitted value is ignored; any emission triggers a reload.
     */
    override suspend fun emit(value: Long) {
        model.loadWorkflows()
    }
}
