package sh.hnet.comfychair

import okhttp3.Call

/**
 * Cancels an in-flight GET when the waiting caller is cancelled before the call completes.
 */
internal class GetTextCancelHandler(private val call: Call) : (Throwable?) -> Unit {
    /**
     * Cancelling a call that has already finished has no effect in OkHttp.
     */
    override fun invoke(cause: Throwable?) = call.cancel()
}
