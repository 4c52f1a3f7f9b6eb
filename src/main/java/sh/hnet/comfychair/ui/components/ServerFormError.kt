package sh.hnet.comfychair.ui.components

import android.content.Context
import sh.hnet.comfychair.R
import sh.hnet.comfychair.connection.ConnectionFailure

/**
 * Error feedback shown in the server form: whether it belongs under the credentials
 * section, the resolved message, and the attempt it came from. The attempt keeps two
 * errors with identical messages from comparing equal.
 */
data class ServerFormError(val onCredentials: Boolean, val message: String, val attempt: Int) {
    companion object {
        /**
         * Only AUTHENTICATION is placed under the credentials section. Any other failure value,
         * not just INVALID_SERVER, gets the generic connection-failed message.
         */
        fun of(context: Context, failure: ConnectionFailure, attempt: Int): ServerFormError = when (failure) {
            ConnectionFailure.AUTHENTICATION ->
                ServerFormError(true, context.getString(R.string.error_auth_unauthorized), attempt)
            ConnectionFailure.INVALID_SERVER ->
                ServerFormError(false, context.getString(R.string.error_not_comfyui_server), attempt)
            else -> ServerFormError(false, context.getString(R.string.error_connection_failed), attempt)
        }
    }
}
