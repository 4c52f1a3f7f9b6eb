/*
 * Renders a bookmark icon button that opens a grouped popup menu of prompt preset actions, and
 * reports each choice back through the callbacks without changing any preset data itself. The only
 * state held here is whether the popup is open. The icon, the checked favorite and the enabled
 * state of the save item are derived from the parameters on every recomposition. Each menu item
 * closes the popup before it calls its callback, and group positions are counted so the groups get
 * matching shapes whether or not favorites exist.
 */
package sh.hnet.comfychair.ui.components.shared

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.DropdownMenuGroup
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenuPopup
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.model.PromptPreset

/**
 * Dropdown menu for quick prompt preset access.
 * Shows favorite presets at top, followed by options to open the library
 * or save the current prompt as a new preset, and an option to reset the prompt.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun PromptPresetDropdown(
    favorites: List<PromptPreset>,
    activePresetId: String?,
    currentPromptIsEmpty: Boolean,
    onPresetSelected: (String) -> Unit,
    onOpenLibrary: () -> Unit,
    onSaveCurrentPrompt: () -> Unit,
    onResetPrompt: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Open/closed flag kept across recompositions by remember. It starts closed, the icon button
    // opens it, and dismissal or any item click closes it. Because it uses remember rather than
    // rememberSaveable, it is not kept when the activity is recreated.
    var expanded by remember { mutableStateOf(false) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The button only opens the menu; closing goes through the popup's dismiss request or an
        // item click.
        IconButton(onClick = { expanded = true }) {
            // A filled bookmark in the primary color appears for any non-null activePresetId, even
            // one that is not among the favorites. The outlined bookmark in the variant color
            // means no preset is active.
            Icon(
                imageVector = if (activePresetId != null) Icons.Rounded.Bookmark else Icons.Rounded.BookmarkBorder,
                contentDescription = stringResource(R.string.button_prompt_presets),
                tint = if (activePresetId != null)
                    MaterialTheme.colorScheme.primary
                else
                    MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // The favorites group is only shown when there are favorites
        val groupCount = if (favorites.isNotEmpty()) 3 else 2

        // The popup is composed every time but only shown while expanded is true. A dismiss
        // request, such as a tap outside the menu, clears the flag.
        DropdownMenuPopup(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = rememberMenuScrollModifier()
        ) {
            // Position of the next group, passed to MenuDefaults.groupShape. Without favorites,
            // the action and reset groups are 0 and 1 of 2. With favorites this is set to 1 below,
            // so favorites are 0, actions are 1 and reset is 2 of 3.
            var groupIndex = 0

            // Favorite presets section
            if (favorites.isNotEmpty()) {
                // When favorites exist they are always the first group, which is why the index is
                // the literal 0.
                DropdownMenuGroup(shapes = MenuDefaults.groupShape(0, groupCount)) {
                    // Header label that is not an item, so it is not counted in the item shape
                    // indices below.
                    Text(
                        text = stringResource(R.string.prompt_library_filter_favorites),
                        modifier = Modifier.padding(start = 12.dp, top = 8.dp, bottom = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // Shapes use each item's index out of favorites.size. For example, with 3
                    // favorites the items are positions 0, 1 and 2 of 3, so the shape follows each
                    // row's place in the group.
                    favorites.forEachIndexed { index, preset ->
                        val isActive = preset.id == activePresetId
                        // A favorite counts as active when its id equals activePresetId.
                        DropdownMenuItem(
                            text = {
                                Column {
                                    // Both name and prompt are clipped to one line with an
                                    // ellipsis, and the 280 dp width cap stops long prompts from
                                    // widening the menu.
                                    Text(
                                        text = preset.name,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    Text(
                                        text = preset.prompt,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            },
                            shape = MenuDefaults.itemShape(index, favorites.size).shape,
                            modifier = Modifier
                                .widthIn(max = 280.dp)
                                .semantics {
                                    // Presents the favorites to accessibility services as
                                    // radio-style choices. This matters because the check icon has
                                    // no content description.
                                    role = Role.RadioButton
                                    // Mirrors isActive, so the selected favorite is announced even
                                    // though the check mark is silent.
                                    selected = isActive
                                },
                            onClick = {
                                expanded = false
                                onPresetSelected(preset.id)
                            },
                            leadingIcon = {
                                if (isActive) {
                                    // Decorative check; the selection itself is conveyed through
                                    // the semantics above.
                                    Icon(
                                        imageVector = Icons.Rounded.Check,
                                        contentDescription = null
                                    )
                                } else {
                                    // Reserves the same 24 dp slot as the check icon, so inactive
                                    // names line up with the active one.
                                    Spacer(modifier = Modifier.size(24.dp))
                                }
                            }
                        )
                    }
                }

                // Gap between the favorites and the action group. It is only added when the
                // favorites group exists, so the menu never starts with a blank gap.
                Spacer(modifier = Modifier.height(MenuDefaults.GroupSpacing))
                // Moves the following groups down one position to make room for the favorites
                // group.
                groupIndex = 1
            }

            // The two fixed actions always use item positions 0 and 1 out of 2, whatever the
            // favorites count. Save is disabled while currentPromptIsEmpty is true, so this menu
            // never calls onSaveCurrentPrompt for an empty prompt.
            DropdownMenuGroup(shapes = MenuDefaults.groupShape(groupIndex, groupCount)) {
                // Open prompt library
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.prompt_presets_open_library)) },
                    shape = MenuDefaults.itemShape(0, 2).shape,
                    onClick = {
                        expanded = false
                        onOpenLibrary()
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Rounded.MenuBook,
                            contentDescription = null
                        )
                    }
                )

                // Save current prompt
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.prompt_presets_save_current)) },
                    shape = MenuDefaults.itemShape(1, 2).shape,
                    onClick = {
                        expanded = false
                        onSaveCurrentPrompt()
                    },
                    enabled = !currentPromptIsEmpty,
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Rounded.Save,
                            contentDescription = null
                        )
                    }
                )
            }

            // This gap is always present because the action and reset groups always both exist.
            Spacer(modifier = Modifier.height(MenuDefaults.GroupSpacing))

            // Reset is always the last group: position 1 of 2 without favorites, or 2 of 3 with
            // them.
            DropdownMenuGroup(shapes = MenuDefaults.groupShape(groupIndex + 1, groupCount)) {
                // Read once in composable scope and shared by the text and the icon, so the reset
                // entry is set apart with the error color.
                val errorColor = MaterialTheme.colorScheme.error
                // This single item is position 0 of 1. It calls onResetPrompt right after closing
                // the menu, without asking for confirmation.
                DropdownMenuItem(
                    text = {
                        Text(
                            text = stringResource(R.string.prompt_preset_reset_prompt),
                            color = errorColor
                        )
                    },
                    shape = MenuDefaults.itemShape(0, 1).shape,
                    onClick = {
                        expanded = false
                        onResetPrompt()
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Rounded.RestartAlt,
                            contentDescription = null,
                            tint = errorColor
                        )
                    }
                )
            }
        }
    }
}
