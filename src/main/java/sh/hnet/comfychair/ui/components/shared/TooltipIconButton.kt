/*
 * Pairs an IconButton with a plain tooltip anchored above it. One string serves as both the
 * tooltip text and the icon's accessibility description, so the two never differ.
 */
package sh.hnet.comfychair.ui.components.shared

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * An icon button whose [contentDescription] is also its tooltip (shown on long press). [tint]
 * colours the icon while the button is enabled.
 */
@Composable
fun TooltipIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = Color.Unspecified,
) {
    // rememberTooltipState keeps the tooltip's shown state across recompositions of this button.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
        tooltip = { PlainTooltip { Text(contentDescription) } },
        state = rememberTooltipState(),
    ) {
        IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
            // A specified tint applies only while the button is enabled. A disabled button, or a
            // tint of Color.Unspecified, uses LocalContentColor, which IconButton sets from its
            // own enabled or disabled colours.
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                tint = if (enabled && tint.isSpecified) tint else LocalContentColor.current,
            )
        }
    }
}
