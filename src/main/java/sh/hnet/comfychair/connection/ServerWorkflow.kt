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
    val name: String get() = path.substringAfterLast('/').removeSuffix(".json")

    /** Folder portion of the relative path (empty string for root-level files). */
    val folder: String get() = path.substringBeforeLast('/', "")

    /** Whether the file is larger than 8 MiB. */
    val isTooLarge: Boolean get() = size > ServerWorkflows.MAX_BYTES
}
