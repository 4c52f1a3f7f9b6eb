/*
 * Turns a four-argument connection callback into a coroutine result by resuming the stored
 * continuation with success, message and failure type.
 */
package sh.hnet.comfychair.ui.screens

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import sh.hnet.comfychair.connection.CertificateIssue
import sh.hnet.comfychair.connection.ConnectionFailure

private class ConnectionResultHandler(val continuation: Continuation<Triple<Boolean, String?, ConnectionFailure>>) : (Boolean, String?, CertificateIssue, ConnectionFailure) -> Unit {

    override fun invoke(
        success: Boolean,
        message: String?,
        certificateIssue: CertificateIssue,
        failureType: ConnectionFailure
    ) {
        // The certificate issue is not passed on, so the resumed caller sees only success, message
        // and failure type.
        continuation.resume(Triple(success, message, failureType))
    }
}
