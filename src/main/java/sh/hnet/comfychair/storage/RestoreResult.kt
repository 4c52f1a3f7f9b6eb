package sh.hnet.comfychair.storage

/**
 * Outcome of attempting to restore an archive.
 */
sealed class RestoreResult {
    /** A restore crashed; [details] describes the crash, if known. */
    data class Crashed(val details: String?) : RestoreResult()

    /**
     * Restore finished; serversChanged reports server changes, and the skipped lists hold
     * workflows and prompts left out, empty by default.
     */
    data class Success(
        val serversChanged: Boolean,
        val skippedWorkflows: List<String> = emptyList(),
        val skippedPrompts: List<String> = emptyList(),
    ) : RestoreResult()

    /** A caught failure, described by a string resource id. */
    data class Failure(val errorMessageResId: Int) : RestoreResult()
}
