package sh.hnet.comfychair.connection

/**
 * Metadata of a workflow file on the server, identified by its relative path
 * (e.g. `subfolder/my_workflow.json`).
 */
data class ServerWorkflow(
    val path: String,
    val size: Long,
    val modified: Long
) {
    /** Workflow name without directory or `.json` extension. */
    fun getName(): String = path.substringAfterLast('/').removeSuffix(".json")

    /** Folder portion of the relative path (empty string for root-level files). */
    fun getFolder(): String = path.substringBeforeLast('/', "")

    /** Whether the file is larger than 8 MiB. */
    fun isTooLarge(): Boolean = size > 8388608L
}
