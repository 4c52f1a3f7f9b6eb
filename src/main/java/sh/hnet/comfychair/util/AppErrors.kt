package sh.hnet.comfychair.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Global channel for user-facing errors. Reported errors are exposed through [errors].
 */
object AppErrors {
    /**
     * Holds up to 16 unread errors; further reports are dropped until one is collected.
     */
    private val channel = Channel<AppError>(16)
    /**
     * Each error is delivered to only one collector, even when several collect.
     */
    val errors: Flow<AppError> = channel.receiveAsFlow()

    fun report(error: AppError) {
        // Never suspends; the result is ignored, so an error sent to a full buffer is lost.
        channel.trySend(error)
    }

    fun report(message: String, details: List<String> = emptyList()) {
        report(AppError(message = message, details = details))
    }

    /** Report [messageRes] as an error, resolved from [context]. */
    fun report(context: Context, @StringRes messageRes: Int) {
        report(AppError(message = context.getString(messageRes)))
    }

    /**
     * Surface [messageRes] to the user. A resource whose entry name starts with `error_` is
     * reported as an error; everything else is shown as a plain toast. The dispatch keys off
     * the resource *name*, not its value.
     */
    fun notify(context: Context, @StringRes messageRes: Int) {
        val resourceName = context.resources.getResourceEntryName(messageRes)
        if (resourceName.startsWith("error_")) {
            report(context, messageRes)
        } else {
            Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show()
        }
    }
}
