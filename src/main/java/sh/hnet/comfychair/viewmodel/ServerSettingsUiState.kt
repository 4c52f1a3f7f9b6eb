package sh.hnet.comfychair.viewmodel

/**
 * UI state for the server-specific settings screen.
 */
data class ServerSettingsUiState(
    val hostname: String = "",
    val port: Int = 8188,
    val systemStats: SystemStats? = null,
    val isLoadingStats: Boolean = false,
    val isClearingHistory: Boolean = false,
    val isRefreshingModels: Boolean = false,
    val isFreeingMemory: Boolean = false
)
