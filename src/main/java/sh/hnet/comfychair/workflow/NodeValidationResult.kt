/*
 * Represents a node validation outcome as success, a list of missing entries, or a parse-error
 * message.
 */
package sh.hnet.comfychair.workflow

sealed class NodeValidationResult {
    object Success : NodeValidationResult()

    data class MissingNodes(val missing: List<String>) : NodeValidationResult()

    data class ParseError(val message: String) : NodeValidationResult()
}
