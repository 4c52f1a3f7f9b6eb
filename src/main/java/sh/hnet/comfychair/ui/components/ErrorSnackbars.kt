/*
 * Shows reported app errors as snackbars while the screen is resumed, and opens a details dialog
 * when the user taps the snackbar's action. ErrorSnackbars collects errors one at a time, and the
 * `shown` state carries a tapped error to ErrorDetailsDialog. Clearing that state on dismiss
 * closes the dialog.
 */
package sh.hnet.comfychair.ui.components

import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.dialogs.InfoDialog
import sh.hnet.comfychair.util.AppError
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.util.PrivacyUtils

@Composable
fun ErrorSnackbars(hostState: SnackbarHostState, active: Boolean = true) {
    val resources = LocalResources.current
    val owner = LocalLifecycleOwner.current
    val shown = remember { mutableStateOf<AppError?>(null) }

    // The effect restarts whenever the host, the active flag or the lifecycle owner changes.
    LaunchedEffect(hostState, active, owner) {
        if (!active) return@LaunchedEffect
        // Collection stops when the screen drops below RESUMED and restarts on resume; a snackbar
        // visible at that moment is cancelled.
        owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            AppErrors.errors.collect { error ->
                try {
                    // Only errors with details get a "View" action and a long duration; others
                    // show briefly with no way to open the dialog.
                    val actionLabel = if (error.hasDetails) resources.getString(R.string.button_view) else null
                    val duration = if (error.hasDetails) SnackbarDuration.Long else SnackbarDuration.Short
                    val result = hostState.showSnackbar(
                        message = error.message,
                        actionLabel = actionLabel,
                        withDismissAction = false,
                        duration = duration,
                    )
                    // A timeout or swipe dismissal leaves the dialog closed.
                    if (result == SnackbarResult.ActionPerformed) {
                        shown.value = error
                    }
                } catch (e: CancellationException) {
                    // Re-queue the error so it is not lost when the snackbar is interrupted
                    AppErrors.report(error)
                    // Rethrowing lets the coroutine finish cancelling instead of carrying on
                    // collecting.
                    throw e
                }
            }
        }
    }

    // The dialog stays composed as long as `shown` is non-null.
    shown.value?.let { error -> ErrorDetailsDialog(error, onDismiss = { shown.value = null }) }
}

@Composable
fun ErrorDetailsDialog(error: AppError, onDismiss: () -> Unit) {
    // The copy callback and the toast both use this context.
    val context = LocalContext.current
    InfoDialog(
        icon = Icons.Rounded.ErrorOutline,
        title = error.message,
        message = error.text.orEmpty(),
        onDismiss = onDismiss,
        bulletItems = error.details,
        monospaceItems = true,
        copyButtonLabel = error.details.takeIf { it.isNotEmpty() }?.let { stringResource(R.string.button_copy) },
        onCopy = {
            PrivacyUtils.copySensitiveText(
                context,
                "error",
                (listOfNotNull(error.message, error.text) + error.details).joinToString("\n\n"),
            )
            Toast.makeText(context, R.string.msg_copied_to_clipboard, Toast.LENGTH_SHORT).show()
        },
    )
}
