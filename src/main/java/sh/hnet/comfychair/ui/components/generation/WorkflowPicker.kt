/*
 * Renders a workflow selector in two forms, a compact chip and a full-width list row, which open
 * the same grouped dropdown menu. Each host keeps its own remembered expanded flag: a click sets
 * it true, and the dismiss callback passed to the menu sets it false, so menu visibility and the
 * arrow icon stay in step. The menu gets the caller's groups and the current workflow name. It
 * checks the matching entry in a group flagged current and hands any other chosen name to that
 * group's onSelect callback.
 */
package sh.hnet.comfychair.ui.components.generation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.ArrowDropUp
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.DropdownMenuGroup
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenuPopup
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.settings.groupShapes
import sh.hnet.comfychair.ui.components.shared.WorkflowItemBase
import sh.hnet.comfychair.ui.components.shared.rememberMenuScrollModifier

@Composable
fun WorkflowMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    groups: List<WorkflowGroup>,
    selectedWorkflow: String
) {
    // Empty groups are dropped before counting, so the shape and spacer indices only see groups
    // that are shown. For example, groups of sizes 2, 0 and 3 give groupCount 2: the first group
    // gets the first-position shape, the second gets the last-position shape, and one spacer sits
    // between them.
    val activeGroups = groups.filter { it.workflows.isNotEmpty() }
    val groupCount = activeGroups.size
    DropdownMenuPopup(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = rememberMenuScrollModifier()
    ) {
        activeGroups.forEachIndexed { groupIndex, group ->
            DropdownMenuGroup(
                shapes = MenuDefaults.groupShape(groupIndex, groupCount)
            ) {
                // A header is drawn only when the group carries a title resource; untitled groups
                // start straight with their items.
                if (group.titleRes != null) {
                    Text(
                        text = stringResource(group.titleRes),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 12.dp, top = 8.dp, bottom = 4.dp)
                    )
                }
                // An item counts as selected only when its group is the current one and its name
                // matches, so the same name in a non-current group stays unchecked.
                group.workflows.forEachIndexed { itemIndex, workflow ->
                    val isSelected = group.isCurrent && workflow.name == selectedWorkflow
                    // The shape follows the item's position within its own group. In a group of 3,
                    // indices 0, 1 and 2 get the first, middle and last shapes.
                    val shape = MenuDefaults.itemShape(itemIndex, group.workflows.size).shape
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = workflow.displayName,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        },
                        onClick = {
                            onDismiss()
                            if (!isSelected) {
                                // The menu is dismissed before any selection. Clicking the
                                // already-checked entry only closes the menu; onSelect runs only
                                // for a different entry.
                                group.onSelect(workflow.name)
                            }
                        },
                        leadingIcon = {
                            if (isSelected) {
                                Icon(Icons.Rounded.Check, contentDescription = null)
                            } else {
                                // This 24 dp spacer stands in for the check icon, so unselected
                                // labels line up with the selected one.
                                Spacer(Modifier.size(24.dp))
                            }
                        },
                        shape = shape,
                        modifier = Modifier.semantics(mergeDescendants = false) {
                            // The radio-button role and selected state let accessibility services
                            // announce the entries as a single-choice set. Because
                            // mergeDescendants is false, the item's children keep their own
                            // semantics.
                            role = Role.RadioButton
                            selected = isSelected
                        }
                    )
                }
            }
            // Group spacing goes only between groups and never after the last one.
            if (groupIndex < groupCount - 1) {
                Spacer(Modifier.height(MenuDefaults.GroupSpacing))
            }
        }
    }
}

/**
 * The chip form sizes to its content, with the label capped at 180 dp and ellipsized. The TopStart
 * Box anchors the dropdown to the chip.
 */
@Composable
fun WorkflowChip(
    workflowName: String,
    icon: ImageVector,
    groups: List<WorkflowGroup>,
    modifier: Modifier = Modifier
) {
    // This flag is local to each chip instance. It drives both the menu's visibility and the
    // up/down arrow.
    var expanded by remember { mutableStateOf(false) }
    // Both chip icons have null descriptions, so this formatted string, which includes the
    // workflow name, is what accessibility services read for the chip.
    val chipDescription = stringResource(R.string.content_description_workflow_chip, workflowName)

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        AssistChip(
            onClick = { expanded = true },
            label = {
                Text(
                    text = workflowName,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 180.dp)
                )
            },
            leadingIcon = {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(AssistChipDefaults.IconSize)
                )
            },
            trailingIcon = {
                Icon(
                    imageVector = if (expanded) Icons.Rounded.ArrowDropUp else Icons.Rounded.ArrowDropDown,
                    contentDescription = null,
                    modifier = Modifier.size(AssistChipDefaults.IconSize)
                )
            },
            colors = AssistChipDefaults.assistChipColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                labelColor = MaterialTheme.colorScheme.onSecondaryContainer,
                leadingIconContentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                trailingIconContentColor = MaterialTheme.colorScheme.onSecondaryContainer
            ),
            border = null,
            modifier = Modifier.semantics(mergeDescendants = false) { this.contentDescription = chipDescription }
        )

        // The displayed workflowName is passed as selectedWorkflow and compared against each
        // entry's name, not its displayName.
        WorkflowMenu(
            expanded = expanded,
            onDismiss = { expanded = false },
            groups = groups,
            selectedWorkflow = workflowName
        )
    }
}

/**
 * The row form fills the available width and shows the workflow label as an overline above the
 * current name. It opens the same menu as the chip.
 */
@Composable
fun WorkflowRow(
    workflowName: String,
    icon: ImageVector,
    groups: List<WorkflowGroup>,
    modifier: Modifier = Modifier
) {
    var expanded by remember { mutableStateOf(false) }
    val workflowLabel = stringResource(R.string.label_workflow)

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // groupShapes(0, 1) gives the row the shape of a lone item in a one-item group. When
        // workflowName is empty, the visible text falls back to the workflow label, so the row is
        // never blank.
        SegmentedListItem(
            onClick = { expanded = true },
            shapes = groupShapes(0, 1),
            leadingContent = { Icon(imageVector = icon, contentDescription = null) },
            trailingContent = {
                Icon(
                    imageVector = if (expanded) Icons.Rounded.ArrowDropUp else Icons.Rounded.ArrowDropDown,
                    contentDescription = null
                )
            },
            overlineContent = { Text(workflowLabel) },
            content = {
                Text(
                    text = workflowName.ifEmpty { workflowLabel },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            },
            colors = ListItemDefaults.segmentedColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
            ),
            modifier = Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = false) {
                    // The spoken description joins the label and the raw workflowName with a
                    // comma. It does not use the empty-name fallback shown on screen.
                    contentDescription = "$workflowLabel, $workflowName"
                }
        )

        // Like the chip, the row passes its displayed name as the selection key and closes the
        // menu by resetting its own expanded flag.
        WorkflowMenu(
            expanded = expanded,
            onDismiss = { expanded = false },
            groups = groups,
            selectedWorkflow = workflowName
        )
    }
}
