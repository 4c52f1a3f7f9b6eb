package sh.hnet.comfychair.viewmodel

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

// Resumes the waiting coroutine with the connection result.
internal class ImageToImageViewModelPrepareWorkflowConnected(
    private val cont: Continuation<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(connected: Boolean) {
        // A Continuation may be resumed only once; a second invoke throws IllegalStateException.
        cont.resume(connected)
    }
}
