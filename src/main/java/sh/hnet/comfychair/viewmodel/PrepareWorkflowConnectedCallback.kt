package sh.hnet.comfychair.viewmodel

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

// Resumes the waiting coroutine with the connectivity result.
internal class PrepareWorkflowConnectedCallback(
    private val cont: Continuation<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(connected: Boolean) {
        // Each callback must fire at most once, since a second resume throws
        // IllegalStateException.
        cont.resume(connected)
    }
}
