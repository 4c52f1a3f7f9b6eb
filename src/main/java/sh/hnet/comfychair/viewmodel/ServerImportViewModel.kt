package sh.hnet.comfychair.viewmodel

import android.content.Context
import android.text.format.Formatter
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import sh.hnet.comfychair.R
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.connection.ServerWorkflow
import sh.hnet.comfychair.connection.ServerWorkflows
import sh.hnet.comfychair.util.AppError
import sh.hnet.comfychair.util.AppErrors

/**
 * Backs the server import screen: the server's workflow listing and downloading one of them.
 * The downloaded JSON is handed to the caller for importing.
 */
class ServerImportViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(ServerImportUiState())
    val uiState: StateFlow<ServerImportUiState> = _uiState.asStateFlow()

    private var download: Job? = null

    init {
        load()
    }

    /** Refetch the listing. Keeps the last loaded page on screen through the refetch; otherwise
     *  shows the loading state. Passing a [context] additionally reports a failed refetch over a
     *  loaded page as a one-shot error, since that page is kept instead of the failure. */
    fun load(context: Context? = null) {
        // Captured before the state changes, so a failure is handled according to whether a loaded
        // page existed when this refetch began.
        val loadedBefore = _uiState.value.listing as? ServerListing.Loaded
        _uiState.update {
            if (loadedBefore != null) it.copy(refreshing = true) else it.copy(listing = ServerListing.Loading)
        }
        viewModelScope.launch {
            // With no client, this is treated as a failed listing with no details.
            val result = ConnectionManager.clientOrNull?.let { ServerWorkflows.list(it) }
                ?: ServerWorkflows.ListResult.Failed(null)
            _uiState.update {
                when (result) {
                    is ServerWorkflows.ListResult.Ok ->
                        it.copy(listing = ServerListing.Loaded(result.workflows), refreshing = false)
                    ServerWorkflows.ListResult.MultiUser ->
                        it.copy(listing = ServerListing.MultiUser, refreshing = false)
                    // Over a loaded page: keep it and report the failure once. Otherwise the
                    // failure becomes the page's content.
                    is ServerWorkflows.ListResult.Failed ->
                        if (loadedBefore != null) {
                            // Without a context, a failed refetch over a loaded page only ends the
                            // refresh and reports nothing.
                            context?.let {
                                AppErrors.report(
                                    AppError(
                                        it.getString(R.string.error_server_workflows_refresh),
                                        details = listOfNotNull(result.details)
                                    )
                                )
                            }
                            it.copy(refreshing = false)
                        } else {
                            it.copy(listing = ServerListing.Failed(result.details), refreshing = false)
                        }
                }
            }
        }
    }

    fun onQueryChange(query: String) = _uiState.update { it.copy(query = query) }

    /** No-op while another download is in flight. */
    fun download(context: Context, workflow: ServerWorkflow, onDownloaded: (String) -> Unit) {
        // downloadingPath is the in-flight marker; both completion and cancelDownload reset it to
        // null.
        if (_uiState.value.downloadingPath != null) return
        // Application context for the failure reports made from the coroutine below.
        val appContext = context.applicationContext
        _uiState.update { it.copy(downloadingPath = workflow.path) }
        download = viewModelScope.launch {
            val result = ConnectionManager.clientOrNull?.let { ServerWorkflows.download(it, workflow) }
                ?: ServerWorkflows.DownloadResult.Failed(null)
            // Cleared before the result is handled, so onDownloaded may start another download.
            _uiState.update { it.copy(downloadingPath = null) }
            when (result) {
                is ServerWorkflows.DownloadResult.Ok -> onDownloaded(result.json)
                ServerWorkflows.DownloadResult.TooLarge ->
                    AppErrors.report(
                        AppError(
                            appContext.getString(
                                R.string.error_server_workflow_too_large,
                                workflow.name,
                                Formatter.formatShortFileSize(appContext, ServerWorkflows.MAX_BYTES)
                            )
                        )
                    )
                is ServerWorkflows.DownloadResult.NotWorkflow ->
                    AppErrors.report(
                        AppError(
                            appContext.getString(R.string.error_server_workflow_not_workflow, workflow.name),
                            details = listOfNotNull(result.details)
                        )
                    )
                is ServerWorkflows.DownloadResult.Failed ->
                    AppErrors.report(
                        AppError(
                            appContext.getString(R.string.error_server_workflow_download, workflow.name),
                            details = listOfNotNull(result.details)
                        )
                    )
            }
        }
    }

    fun cancelDownload() {
        // A cancelled coroutine may never reach its own reset of downloadingPath, so it is cleared
        // here.
        download?.cancel()
        download = null
        _uiState.update { it.copy(downloadingPath = null) }
    }

    companion object {
        const val SEARCH_FROM = 8

        /** Whether [workflow]'s filename, without ".json", contains the folded [query].
         *  A blank query matches everything. */
        fun matches(workflow: ServerWorkflow, query: String): Boolean {
            // A query of only spaces trims and folds to "", which matches every workflow.
            val needle = fold(query.trim())
            // Only a trailing ".json" is removed. For example, "Café Portrait.json" matches the
            // query " cafe " because é loses its accent and case is ignored.
            return needle.isEmpty() || fold(workflow.path.removeSuffix(".json")).contains(needle)
        }

        /** Fold for matching: NFD, drop combining marks, lowercase. */
        private fun fold(text: String): String =
            Normalizer.normalize(text, Normalizer.Form.NFD)
                .replace(Regex("\\p{Mn}+"), "")
                .lowercase(Locale.ROOT)
    }
}
