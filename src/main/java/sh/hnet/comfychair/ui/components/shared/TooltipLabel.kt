/*
 * Draws a field label and, when tooltip text exists, a small help icon that calls onToggle. The
 * caller owns the visible flag and shows the tooltip elsewhere; this composable only reflects the
 * flag in the icon's colour.
 */
package sh.hnet.comfychair.ui.components.shared

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R

/**
 * A field label; with a [tooltip], a help icon beside it toggles that tooltip (shown by
 * [ExpandableTooltip] below the field) through [onToggle].
 */
@Composable
fun TooltipLabel(
    label: String,
    tooltip: String?,
    visible: Boolean,
    onToggle: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label)
        // With a null tooltip only the label is drawn, and visible and onToggle have no effect.
        if (tooltip != null) {
            Spacer(Modifier.width(4.dp))
            // The 16dp icon is clickable with the Button role, and its tint is primary while
            // visible is true.
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.HelpOutline,
                contentDescription = stringResource(R.string.content_description_show_help),
                modifier = Modifier
                    .size(16.dp)
                    .clickable(role = Role.Button, onClick = onToggle),
                tint = if (visible) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
