/*
 * Display strings for one instance, with an optional name and labels keyed by string.
 */
package sh.hnet.comfychair.ui.components

internal class InstanceText(
    val open: String,
    val name: String?,
    val count: String,
    val labels: Map<String, String>
)
