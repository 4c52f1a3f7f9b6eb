/*
 * Turns generation metadata into labelled rows and shows them in a modal bottom sheet.
 * metadataItems flattens the metadata into label and value items in a fixed order.
 * MetadataBottomSheet chooses between the loading state, the empty note and the rows, and
 * MetadataRow draws one item with a selectable value and a copy button. Copying goes through
 * PrivacyUtils.copySensitiveText and is confirmed with a short toast.
 */
package sh.hnet.comfychair.ui.components

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.shared.TooltipIconButton
import sh.hnet.comfychair.util.GenerationMetadata
import sh.hnet.comfychair.util.PrivacyUtils

/**
 * A bottom sheet with the generation parameters read from a result: a loading state while
 * [isLoading], a note when [metadata] is null or empty, else one row a value, each with a copy
 * button.
 */
@Composable
fun MetadataBottomSheet(
    metadata: GenerationMetadata?,
    isLoading: Boolean,
    onDismiss: () -> Unit,
) {
    // Null metadata skips metadataItems and yields an empty list.
    val items = metadata?.let { metadataItems(it) }.orEmpty()
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.title_generation_parameters), style = MaterialTheme.typography.titleLarge)
            // Loading takes precedence, so rows appear only once isLoading is false. An empty list
            // covers both null metadata and metadata whose fields are all absent.
            when {
                isLoading -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    LoadingIndicator()
                    Text(stringResource(R.string.metadata_loading))
                }
                items.isEmpty() -> Text(
                    stringResource(R.string.metadata_not_available),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                else -> items.forEach { MetadataRow(it) }
            }
        }
    }
}

@Composable
private fun MetadataRow(item: MetadataItem) {
    // The context is read here during composition because a composition local can't be read inside
    // the click handler.
    val context = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(item.label, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            SelectionContainer {
                Text(
                    item.value,
                    // The positive prompt is the main text of the sheet.
                    style = if (item.isPositivePrompt) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Copies the value with the item's label attached, then confirms with a toast.
        TooltipIconButton(
            icon = Icons.Rounded.ContentCopy,
            contentDescription = stringResource(R.string.content_description_copy_value),
            onClick = {
                PrivacyUtils.copySensitiveText(context, item.label, item.value)
                Toast.makeText(context, R.string.msg_copied_to_clipboard, Toast.LENGTH_SHORT).show()
            },
        )
    }
}

/** The rows of [metadata], in the sheet's order; values that are absent get no row. */
@Composable
private fun metadataItems(metadata: GenerationMetadata): List<MetadataItem> {
    // The labels shared by the repeated rows are looked up once, before the list is built.
    val lora = stringResource(R.string.metadata_lora)
    val model = stringResource(R.string.metadata_model)
    val vae = stringResource(R.string.metadata_vae)
    val unet = stringResource(R.string.metadata_unet)
    return buildList {
        // Only the positive prompt sets the third argument, which gives its row the larger text
        // style.
        metadata.positivePrompt?.let { add(MetadataItem(stringResource(R.string.metadata_positive_prompt), it, true)) }
        metadata.negativePrompt?.let { add(MetadataItem(stringResource(R.string.metadata_negative_prompt), it)) }
        metadata.seed?.let { add(MetadataItem(stringResource(R.string.metadata_seed), it.toString())) }
        metadata.steps?.let { add(MetadataItem(stringResource(R.string.metadata_steps), it.toString())) }
        metadata.cfg?.let { add(MetadataItem(stringResource(R.string.metadata_cfg), it.toString())) }
        metadata.sampler?.let { add(MetadataItem(stringResource(R.string.metadata_sampler), it)) }
        metadata.scheduler?.let { add(MetadataItem(stringResource(R.string.metadata_scheduler), it)) }
        // Size needs both sides: a width of 1024 and a height of 768 give "1024 × 768", and a
        // single side gives no row.
        if (metadata.width != null && metadata.height != null) {
            add(MetadataItem(stringResource(R.string.metadata_size), "${metadata.width} × ${metadata.height}"))
        }
        // Every model, UNet, VAE and LoRA gets its own row under the shared label, so two
        // checkpoints produce two Model rows.
        metadata.models.forEach { add(MetadataItem(model, it)) }
        metadata.unets.forEach { add(MetadataItem(unet, it)) }
        metadata.vaes.forEach { add(MetadataItem(vae, it)) }
        // A LoRA row shows the name with its strength, for example "style (0.8)".
        metadata.loras.forEach { add(MetadataItem(lora, "${it.name} (${it.strength})")) }
    }
}
