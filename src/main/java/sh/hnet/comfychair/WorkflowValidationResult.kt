/*
 * The outcome of checking a workflow: either the single Success object or one of four failures,
 * each carrying a message or a list of missing names.
 */
package sh.hnet.comfychair

sealed class WorkflowValidationResult {
    object Success : WorkflowValidationResult()

    data class InvalidFilename(
        val message: String,
    ) : WorkflowValidationResult()

    data class InvalidJson(
        val message: String,
    ) : WorkflowValidationResult()

    data class MissingKeys(
        val missing: List<String>,
    ) : WorkflowValidationResult()

    data class MissingPlaceholders(
        val missing: List<String>,
    ) : WorkflowValidationResult()
}
