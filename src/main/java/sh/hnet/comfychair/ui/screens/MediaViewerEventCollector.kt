/*
 * Turns one-off MediaViewerEvent values into UI effects: notices through AppErrors, an undo
 * Snackbar for pending deletions, and an animated close. The Snackbar is shown in a coroutine on
 * the injected scope, so emit returns at once and the event flow keeps being collected while the
 * bar is visible.
 */
package sh.hnet.comfychair.ui.screens

import android.content.Context
import android.content.res.Resources
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.ViewerCloseFrom
import sh.hnet.comfychair.ui.components.ViewerDismissState
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.viewmodel.MediaViewerEvent
import sh.hnet.comfychair.viewmodel.MediaViewerViewModel

// One-off viewer events; the delete Snackbar runs on the given scope.
internal class MediaViewerEventCollector(
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val scope: CoroutineScope,
    private val resources: Resources,
    private val viewModel: MediaViewerViewModel,
    private val dismiss: ViewerDismissState,
    private val onRequestClose: (ViewerCloseFrom) -> Boolean,
    private val density: Density,
    private val onClose: () -> Unit
) : FlowCollector<MediaViewerEvent> {
    override suspend fun emit(value: MediaViewerEvent) {
        when (value) {
            is MediaViewerEvent.ShowToast -> AppErrors.notify(context, value.messageResId)
            is MediaViewerEvent.ItemDeleted -> {
                // Nothing to do here.
            }
            is MediaViewerEvent.DeletionPending -> {
                // Dismiss any previous undo bar so only the latest is visible.
                snackbarHostState.currentSnackbarData?.dismiss()
                // Launching rather than awaiting showSnackbar keeps emit from suspending for the
                // bar's lifetime; each pending deletion gets its own coroutine that ends in
                // exactly one of undo or commit.
                scope.launch {
                    // value.count both selects the plural form and fills the number, so counts of
                    // 1 and 3 can read differently.
                    val message = resources.getQuantityString(
                        R.plurals.msg_deleted_from_history, value.count, value.count)
                    val result = snackbarHostState.showSnackbar(
                        message = message,
                        actionLabel = resources.getString(R.string.button_undo),
                        duration = SnackbarDuration.Short
                    )
                    // A bar dismissed by a newer DeletionPending returns Dismissed, so the older
                    // deletion is committed instead of staying pending.
                    if (result == SnackbarResult.ActionPerformed) {
                        // Restore the hidden media.
                        viewModel.undoDeletion(value.id)
                    } else {
                        // Undo window lapsed; finalize the deletion.
                        viewModel.commitDeletion(value.id)
                    }
                }
            }
            is MediaViewerEvent.Close -> {
                // The dismiss state, close callbacks, density and scope are passed straight
                // through to animateClose.
                animateClose(dismiss, onRequestClose, density, scope, onClose)
            }
        }
    }
}
