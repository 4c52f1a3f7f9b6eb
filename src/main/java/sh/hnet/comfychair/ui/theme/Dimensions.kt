package sh.hnet.comfychair.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Dimension constants for UI components.
 */
object Dimensions {
    // Size of the placeholder logo
    val PlaceholderLogoSize = 300.dp
}
