/*
 * Draws the field-mapping interface in Compose. It has a card that steps through the mapping
 * fields one at a time, and a bottom sheet that lists every field plus the custom fields.
 * FieldMappingCard shows either the stepper or PickCard, depending on whether a pick is active.
 * Both the stepper and each FieldRow in the sheet use MatchText to show the chosen node name or
 * why nothing is chosen. None of these composables keeps its own state: navigation, clearing and
 * editing go out through callbacks as field keys or custom field ids, and the stepper only moves
 * once the caller passes the new currentKey back in.
 */
package sh.hnet.comfychair.ui.components.workflow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.model.CustomField
import sh.hnet.comfychair.model.FieldTarget
import sh.hnet.comfychair.ui.components.settings.groupShapes
import sh.hnet.comfychair.ui.components.shared.boldNamesResource
import sh.hnet.comfychair.workflow.FieldMappingState
import sh.hnet.comfychair.workflow.FieldPick

/**
 * The field-mapping stepper: shows one target field at a time — navigate with the arrows.
 * The "all fields" button opens a bottom sheet for direct selection and guided assignment
 * of new fields ([AllFieldsSheet]). While [pick] is active, this card becomes the assignment
 * status bar: what is being assigned, a cancel button, and the call to pick a value
 * directly on the canvas.
 */
@Composable
fun FieldMappingCard(
    fields: List<FieldMappingState>,
    currentKey: String?,
    onSelectField: (String) -> Unit,
    onAllFields: () -> Unit,
    modifier: Modifier = Modifier,
    pick: FieldPick? = null,
    /** Name of the field the pick adds to; null when the pick creates a new field. */
    pickFieldName: String? = null,
    onCancelPick: () -> Unit = {},
) {
    // An active pick replaces the stepper outright, so fields and currentKey are ignored. The
    // early return keeps the stepper from also being drawn below PickCard.
    if (pick != null) {
        PickCard(fieldName = pickFieldName, onCancel = onCancelPick, modifier = modifier)
        return
    }

    // Nothing to step through without fields.
    if (fields.isEmpty()) return
    // indexOfFirst gives -1 when currentKey is null or matches no field, and coerceAtLeast(0) then
    // falls back to the first field. With keys [a, b, c] and currentKey "x", index becomes 0 and
    // the label reads "1 of 3". The list was checked non-empty just above, so fields[index] always
    // finds an element.
    val index = fields.indexOfFirst { it.field.fieldKey == currentKey }.coerceAtLeast(0)
    val state = fields[index]
    // Counts every mapped field, not only the current one. This count feeds the progress bar
    // below, and it does not depend on which field the stepper shows.
    val mapped = fields.count { it.isMapped }

    Surface(
        modifier = modifier,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        shape = RoundedCornerShape(28.dp),
    ) {
        Column(modifier = Modifier.padding(start = 16.dp, end = 8.dp, top = 4.dp, bottom = 16.dp)) {
            // Position and the all-fields button live in one row above the progress.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The index is zero-based, so one is added for display: the field at index 2 of 4
                // reads as 3 of 4.
                Text(
                    text = stringResource(R.string.label_field_n_of_m, index + 1, fields.size),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                // This only reports the request through onAllFields. The caller decides whether to
                // show AllFieldsSheet.
                TextButton(onClick = onAllFields) {
                    Text(stringResource(R.string.button_all_fields))
                }
            }
            // The fraction is mapped fields over all fields, so 2 mapped of 5 gives 0.4.
            // fields.size cannot be zero here because an empty list returned earlier.
            LinearProgressIndicator(
                progress = { mapped.toFloat() / fields.size },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 8.dp, bottom = 8.dp),
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Steps back with wrap-around. At index 0 of 3, (0 - 1 + 3) % 3 = 2 selects the
                // last field. Adding the size before the modulo keeps the result non-negative,
                // because Kotlin's % takes the sign of the dividend and -1 % 3 would be -1.
                IconButton(onClick = { onSelectField(fields[(index - 1 + fields.size) % fields.size].field.fieldKey) }) {
                    Icon(
                        Icons.Rounded.KeyboardArrowLeft,
                        contentDescription = stringResource(R.string.content_description_previous_field),
                    )
                }
                // The weighted middle column takes the space between the two arrow buttons, so a
                // long display name is cut off with an ellipsis instead of pushing the arrows
                // away.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = state.field.displayName,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    MatchText(state)
                }
                // Steps forward with wrap-around. At index 2 of 3, (2 + 1) % 3 = 0 returns to the
                // first field.
                IconButton(onClick = { onSelectField(fields[(index + 1) % fields.size].field.fieldKey) }) {
                    Icon(
                        Icons.Rounded.KeyboardArrowRight,
                        contentDescription = stringResource(R.string.content_description_next_field),
                    )
                }
            }

            // The hint appears only when there are candidates to choose from. With no candidates,
            // MatchText already says that no nodes match, so a hint to choose one would not apply.
            if (state.candidates.isNotEmpty()) {
                // Hint on choosing a node, worded by whether the field is required.
                Text(
                    text = stringResource(
                        if (state.isRequiredField) R.string.hint_mapping_required
                        else R.string.hint_mapping_optional
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = 8.dp),
                )
            }
        }
    }
}

/**
 * Assignment mode: replaces the stepper, states pick & target explicitly with names
 * and offers a cancel out instead of navigation buttons.
 */
@Composable
private fun PickCard(
    fieldName: String?,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        shape = RoundedCornerShape(28.dp),
    ) {
        Column(modifier = Modifier.padding(start = 16.dp, end = 8.dp, top = 4.dp, bottom = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With no field name the pick creates a new field and shows the plain new-field
                // title. Otherwise the label_pick_add_to resource is filled with the field name
                // through boldNamesResource.
                val origin: AnnotatedString = if (fieldName == null) {
                    AnnotatedString(stringResource(R.string.title_new_field))
                } else {
                    boldNamesResource(R.string.label_pick_add_to, fieldName)
                }
                Text(
                    text = origin,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The cancel button's content description follows the same null check as the title
                // above, so screen readers hear the cancel wording that matches the current mode.
                IconButton(onClick = onCancel) {
                    Icon(
                        Icons.Rounded.Close,
                        contentDescription = stringResource(
                            if (fieldName == null)
                                R.string.content_description_cancel_new_field
                            else
                                R.string.button_cancel
                        ),
                    )
                }
            }
            Text(
                text = stringResource(R.string.title_pick_value),
                style = MaterialTheme.typography.titleMedium,
                // Live region so TalkBack announces the title.
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            // The end padding matches the other texts, which sit inside a column that already has
            // only 8.dp of end padding.
            Text(
                text = stringResource(R.string.hint_pick_value),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(end = 8.dp),
            )
        }
    }
}

/** What the field is currently assigned to (node name), or why it isn't assigned. */
@Composable
private fun MatchText(state: FieldMappingState) {
    // Read once, because the branches below both test it and show its node name.
    val selected = state.selectedCandidate
    // The branch order sets priority. A selected candidate always wins. Next, an empty candidate
    // list shows the no-match message, in the error color only for required fields. Anything else
    // means candidates exist but none is chosen.
    val (text, color) = when {
        selected != null -> selected.nodeName to MaterialTheme.colorScheme.primary
        state.candidates.isEmpty() -> stringResource(R.string.msg_no_matching_nodes) to
            if (state.isRequiredField) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onSurfaceVariant
        else -> stringResource(R.string.label_not_chosen) to MaterialTheme.colorScheme.onSurfaceVariant
    }
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        color = color,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Full list of the fields to choose from and of the custom fields: required fields on
 * top, optional fields below, entries navigate the stepper to the selected field. Mapped
 * fields offer a cleanup button in the row itself; "reset all" stays as an extra in the
 * header. Custom fields follow, with a button to add a new one at the end.
 */
@Composable
fun AllFieldsSheet(
    fields: List<FieldMappingState>,
    onSelectField: (String) -> Unit,
    onClearField: (String) -> Unit,
    onClearAll: () -> Unit,
    onDismiss: () -> Unit,
    customFields: List<CustomField> = emptyList(),
    targetLabel: (FieldTarget) -> String = { "${it.nodeId} – ${it.input}" },
    onEditCustomField: (String) -> Unit = {},
    onAddField: () -> Unit = {},
) {
    // Dismissing the sheet only calls onDismiss. The caller must stop composing the sheet for it
    // to go away.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(
            modifier = Modifier.navigationBarsPadding(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 16.dp),
        ) {
            // The header offers only the cleanup action.
            item(key = "header") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.button_all_fields),
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f),
                    )
                    // Clearing everything is disabled while no field is mapped, so the button
                    // never offers an action that would change nothing.
                    TextButton(onClick = onClearAll, enabled = fields.any { it.isMapped }) {
                        Text(stringResource(R.string.button_clear_all_mapping))
                    }
                }
            }

            // Built-in fields jump the stepper to the selected field; custom fields
            // open the editor.
            listOf(
                true to R.string.section_necessary,
                false to R.string.section_optional,
            ).forEach { (required, titleRes) ->
                val group = fields.filter { it.isRequiredField == required }
                // A section with no fields is skipped completely, title included, so an empty
                // "necessary" or "optional" heading never appears.
                if (group.isNotEmpty()) {
                    // Each key includes the boolean, giving "title_true" and "title_false". These
                    // stay distinct from "header", "title_custom", "group_custom" and "add_field",
                    // because LazyColumn requires every item key to be unique.
                    item(key = "title_$required") {
                        Text(
                            text = stringResource(titleRes),
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
                        )
                    }
                    // One grouped card per section — the settings segmented surface style:
                    // tight container-colored gaps, corner shapes per position.
                    item(key = "group_$required") {
                        // The whole section is a single lazy item, so all of its rows are composed
                        // together rather than one by one as they scroll into view.
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // The position within this section and the section's size go to
                            // FieldRow, so corner shapes are worked out per section, not across
                            // the whole list.
                            group.forEachIndexed { idx, fieldState ->
                                FieldRow(
                                    state = fieldState,
                                    index = idx,
                                    count = group.size,
                                    onSelectField = onSelectField,
                                    onClearField = onClearField,
                                )
                            }
                        }
                    }
                }
            }

            // Custom fields — one grouped card.
            item(key = "title_custom") {
                // The custom-fields title is always shown, even with no custom fields, so the add
                // button at the end still sits under a heading.
                Text(
                    text = stringResource(R.string.section_custom_fields),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
                )
            }
            // The custom group card is left out when the list is empty, and the add button below
            // then drops its top gap.
            if (customFields.isNotEmpty()) {
                item(key = "group_custom") {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        customFields.forEachIndexed { index, field ->
                            val shapes = groupShapes(index, customFields.size)
                            // A tap hands the custom field's id to the editor callback rather than
                            // moving the stepper.
                            SegmentedListItem(
                                onClick = { onEditCustomField(field.id) },
                                shapes = shapes,
                                colors = ListItemDefaults.segmentedColors(
                                    containerColor = MaterialTheme.colorScheme.surfaceContainer,
                                ),
                                modifier = Modifier.fillMaxWidth(),
                                leadingContent = {
                                    Icon(Icons.Rounded.Edit, contentDescription = null)
                                },
                                content = { Text(field.name) },
                                supportingContent = {
                                    Text(field.targets.joinToString(", ", transform = targetLabel))
                                },
                            )
                        }
                    }
                }
            }
            // Creation lives at the end of the list as a full-width tonal button.
            item(key = "add_field") {
                // The top gap is 12.dp only when a custom group card sits above. Otherwise the
                // button follows the section title directly, with no extra space.
                FilledTonalButton(
                    onClick = onAddField,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = if (customFields.isEmpty()) 0.dp else 12.dp),
                    shapes = ButtonDefaults.shapes(),
                ) { Text(stringResource(R.string.menu_add_field)) }
            }
        }
    }
}

/**
 * A single row of a required or optional section. index and count select its corner shapes within
 * the section, and tapping the row passes the field key to onSelectField.
 */
@Composable
private fun FieldRow(
    state: FieldMappingState,
    index: Int,
    count: Int,
    onSelectField: (String) -> Unit,
    onClearField: (String) -> Unit,
) {
    // The key is read once and used by both the row click and the clear button.
    val key = state.field.fieldKey
    val shapes = groupShapes(index, count)
    SegmentedListItem(
        onClick = { onSelectField(key) },
        shapes = shapes,
        colors = ListItemDefaults.segmentedColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
        ),
        modifier = Modifier.fillMaxWidth(),
        leadingContent = {
            // Check for mapped, error outline for missing required, empty radio button
            // for unmapped optional — icons, not just color, keep the states distinguishable.
            when {
                // The mapped check is tested first, so a required field that is mapped shows the
                // check, not the error outline.
                state.isMapped -> Icon(
                    Icons.Rounded.CheckCircle,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                // Reached only for unmapped fields, so the error outline always marks a required
                // field that is still missing.
                state.isRequiredField -> Icon(
                    Icons.Rounded.ErrorOutline,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error,
                )
                else -> Icon(
                    Icons.Rounded.RadioButtonUnchecked,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        content = { Text(state.field.displayName) },
        supportingContent = { MatchText(state) },
        trailingContent = if (state.isMapped) {
            {
                // Clearing passes the same key that the row click would select, so the caller can
                // match the two actions to the same field.
                IconButton(
                    onClick = { onClearField(key) },
                    // The row navigates to the stepper, the button only clears.
                ) {
                    Icon(
                        Icons.Rounded.Close,
                        contentDescription = stringResource(R.string.content_description_clear),
                    )
                }
            }
        } else {
            // Unmapped rows get no trailing slot at all, so the clear button appears only when
            // there is a mapping to remove.
            null
        },
    )
}
