/*
 * Turns a connection failure into an AppError. Authentication and invalid-server failures get
 * their own message. Every other value, null included, gets the generic connection-failed text,
 * and the server's message passes through unchanged as detail.
 */
package sh.hnet.comfychair.connection

import android.content.Context
import sh.hnet.comfychair.R
import sh.hnet.comfychair.util.AppError

/** The error to report for a failed connection: a message for the [failure], the server's text as detail. */
fun connectionError(context: Context, failure: ConnectionFailure?, message: String?): AppError =
    AppError(
        context.getString(
            when (failure) {
                ConnectionFailure.AUTHENTICATION -> R.string.error_auth_unauthorized
                ConnectionFailure.INVALID_SERVER -> R.string.error_not_comfyui_server
                else -> R.string.error_connection_failed
            }
        ),
        message
    )
