package sh.hnet.comfychair.ui.components.config

/**
 * Holds the data for a dropdown field
 */
data class DropdownField(
    val selectedValue: String,
    val options: List<String>,
    val onValueChange: (String) -> Unit,
    val isVisible: Boolean = true
)
