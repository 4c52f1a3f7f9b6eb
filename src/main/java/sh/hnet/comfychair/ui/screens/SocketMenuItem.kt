package sh.hnet.comfychair.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString

/** One entry in the socket menu.
 *
 * @param labelRes The string resource for the row text.
 * @param icon The leading row icon.
 * @param trailing An optional icon at the row's trailing edge.
 * @param closesMenu Whether tapping the row closes the menu.
 * @param label Optional styled text for the row.
 * @param enabled Whether the row can be tapped.
 * @param action Performed when the row is tapped.
 */
private class SocketMenuItem(
    val labelRes: Int,
    val icon: ImageVector,
    val trailing: ImageVector? = null,
    val closesMenu: Boolean = true,
    val label: AnnotatedString? = null,
    val enabled: Boolean = true,
    val action: () -> Unit,
)
