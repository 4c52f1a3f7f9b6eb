/*
 * Lays out an editable list of LoRA selections and reports every edit back by index. The caller
 * owns the chain, and this only renders it. Each entry has a file picker with a remove button
 * beside it and a strength control under it. An empty chain shows a note above the add button
 * instead.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.model.LoraSelection
import sh.hnet.comfychair.ui.components.shared.ChoiceRow
import sh.hnet.comfychair.ui.components.shared.TooltipIconButton

/**
 * Edits a chain of LoRAs: per entry a LoRA picker, a remove button and its strength control, then
 * a button that adds an entry (only when the server offers LoRAs).
 */
@Composable
fun LoraChainEditor(
    title: String,
    chain: List<LoraSelection>,
    availableLoras: List<String>,
    onAdd: () -> Unit,
    onRemove: (Int) -> Unit,
    onNameChange: (Int, String) -> Unit,
    onStrengthChange: (Int, Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        if (chain.isEmpty()) {
            Text(
                stringResource(R.string.msg_lora_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Each callback captures the entry's index at composition. After a removal the chain
        // recomposes, and the later entries pick up their new indices.
        chain.forEachIndexed { index, entry ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The picker takes all the row width the remove button leaves.
                ChoiceRow(
                    label = stringResource(R.string.label_lora_entry),
                    selectedValue = entry.name,
                    options = availableLoras,
                    onValueChange = { onNameChange(index, it) },
                    shape = MaterialTheme.shapes.large,
                    modifier = Modifier.weight(1f),
                    isFile = true,
                )
                TooltipIconButton(
                    icon = Icons.Rounded.RemoveCircleOutline,
                    contentDescription = stringResource(R.string.button_remove_lora),
                    onClick = { onRemove(index) },
                )
            }
            // The key changes when the entry moves or its LoRA is swapped. For example, "1:a"
            // becomes "0:a" after the first entry is removed.
            LoraStrengthControl(
                entryKey = "$index:${entry.name}",
                strength = entry.strength,
                onStrengthChange = { onStrengthChange(index, it) },
            )
        }
        // The add button is disabled, not hidden, while availableLoras is empty.
        FilledTonalButton(onClick = onAdd, enabled = availableLoras.isNotEmpty()) {
            // The icon has no content description because the button's text names the action.
            Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(ButtonDefaults.IconSize))
            Spacer(Modifier.width(ButtonDefaults.IconSpacing))
            Text(stringResource(R.string.button_add_lora))
        }
    }
}
