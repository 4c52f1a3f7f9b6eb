package sh.hnet.comfychair.ui.components.shared

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Vertical scroll modifier for the body of a menu.
 *
 * Adds vertical padding around the scrolled content to leave room for the
 * menu's shadow.
 */
@Composable
fun rememberMenuScrollModifier(): Modifier {
    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // it rather than shrinking the viewport.
    return Modifier
        .verticalScroll(rememberScrollState())
        .padding(vertical = MENU_SHADOW_ROOM)
}

private val MENU_SHADOW_ROOM = 8.dp
