package sh.hnet.comfychair.viewmodel

/** The server import page: the listing, a refetch over it, the search text and the workflow downloading. */
data class ServerImportUiState(
    val listing: ServerListing = ServerListing.Loading,
    val refreshing: Boolean = false,
    val query: String = "",
    val downloadingPath: String? = null,
)
