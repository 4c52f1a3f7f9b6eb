package sh.hnet.comfychair.util

/**
 * An error surfaced to the user. [message] is the short notice; [text] is an optional free-form
 * body; [details] is an optional list of extra lines.
 */
data class AppError(
    val message: String,
    val text: String? = null,
    val details: List<String> = emptyList(),
) {
    /**
     * A non-null text counts as details even when it is empty.
     */
    val hasDetails: Boolean get() = text != null || details.isNotEmpty()
}
