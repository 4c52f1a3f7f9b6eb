/*
 * Renders a labelled selector row that opens a dropdown of string options, which ChoiceMenu shows
 * as a folder tree when buildModelTree yields folders and as a flat list otherwise. ChoiceRow owns
 * the open/closed flag and measures its own width so the popup can match it. It hands the options
 * and current value to ChoiceMenu, which closes itself through ChoiceRow before the picked value
 * reaches onValueChange. ChoiceMenu keeps one current folder path and uses visibleTreeRows to
 * flatten only the branch along that path into indented rows, so opening a folder replaces the
 * open path rather than adding to it.
 */
package sh.hnet.comfychair.ui.components.shared

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.FolderOpen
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R

/**
 * Row showing the label and the current value. When isFile is set, the value is split into a
 * folder part for the heading and a bare file name for the second line.
 */
@Composable
fun ChoiceRow(
    label: String,
    selectedValue: String,
    options: List<String>,
    onValueChange: (String) -> Unit,
    shape: Shape,
    modifier: Modifier = Modifier,
    isFile: Boolean = false,
) {
    var expanded by remember { mutableStateOf(false) }

    val folderPath = if (isFile) folderPathOf(selectedValue) else ""
    // Backslashes become slashes, then everything up to the last slash and from the last dot on is
    // dropped. For example, "sdxl\base.safetensors" becomes "base". A value with no dot keeps its
    // whole last segment, and a value ending in '/' yields an empty name.
    val fileName = if (isFile) selectedValue.replace('\\', '/').substringAfterLast('/').substringBeforeLast('.') else selectedValue

    val density = LocalDensity.current
    // This stays null until the first layout pass, so the menu can open without a width constraint
    // before the row has been measured.
    var menuWidth by remember { mutableStateOf<Dp?>(null) }

    val arrowRotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = MaterialTheme.motionScheme.fastSpatialSpec(),
        label = "choice arrow",
    )

    // The row's pixel width is converted to dp on every size change, so the popup stays as wide as
    // the row.
    Box(
        modifier = modifier.onSizeChanged { menuWidth = with(density) { it.width.toDp() } },
        contentAlignment = Alignment.TopStart,
    ) {
        // The heading reads "label – folder/" only when both the folder and the file name are
        // non-empty. If the file name is empty, the supporting line shows the label again in the
        // muted variant colour instead.
        SegmentedListItem(
            onClick = { expanded = true },
            shapes = ListItemDefaults.shapes(shape = shape),
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "$label, $selectedValue" },
            trailingContent = {
                Icon(
                    imageVector = Icons.Rounded.ArrowDropDown,
                    contentDescription = null,
                    modifier = Modifier.rotate(arrowRotation),
                )
            },
            content = {
                Text(
                    text = if (folderPath.isNotEmpty() && fileName.isNotEmpty()) "$label – $folderPath/" else label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            supportingContent = {
                Text(
                    text = fileName.ifEmpty { label },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = if (fileName.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant else Color.Unspecified,
                )
            },
            colors = ListItemDefaults.segmentedColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            ),
        )

        // The menu is closed before the value is reported, so the popup is already dismissed when
        // onValueChange runs.
        ChoiceMenu(
            expanded = expanded,
            onDismiss = { expanded = false },
            options = options,
            selectedValue = selectedValue,
            onSelect = { value ->
                expanded = false
                onValueChange(value)
            },
            width = menuWidth,
        )
    }
}

// Choice menu that shows options as a folder tree when they contain folders, and as a flat list otherwise.
// Folder rows expand or collapse their contents; selecting a file row reports its full path.
@Composable
fun ChoiceMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    options: List<String>,
    selectedValue: String,
    onSelect: (String) -> Unit,
    width: Dp? = null,
) {
    // With no measured width, each item is left to size itself.
    val widthModifier = if (width != null) Modifier.width(width) else Modifier

    // The tree is rebuilt only when the options list changes, not on every recomposition.
    val tree = remember(options) { buildModelTree(options) }

    // Open at the selection's folder; resets when the menu opens or closes or the selection changes.
    var currentFolder by remember(expanded, selectedValue) { mutableStateOf(folderPathOf(selectedValue)) }

    // In flat mode, every option becomes a Leaf at depth 0 whose name and full path are both the
    // raw option string.
    val rows = remember(tree, options, currentFolder) {
        if (modelTreeHasFolders(tree)) visibleTreeRows(tree, currentFolder) else options.map { ModelTreeNode.Leaf(it, it) to 0 }
    }

    val expandedLabel = stringResource(R.string.state_expanded)
    val collapsedLabel = stringResource(R.string.state_collapsed)

    DropdownMenuPopup(expanded = expanded, onDismissRequest = onDismiss, modifier = rememberMenuScrollModifier()) {
        // A single group, index 0 of 1, so the whole menu gets one group shape.
        DropdownMenuGroup(shapes = MenuDefaults.groupShape(0, 1)) {
            rows.forEachIndexed { index, (node, depth) ->
                val indent = Modifier.padding(start = (depth * 16).dp)
                // Each depth level indents the leading icon by 16dp, so a row at depth 2 is inset
                // by 32dp.
                when (node) {
                    is ModelTreeNode.Folder -> {
                        // The folder counts as open when it is the current folder or an ancestor
                        // of it. The "/" suffix stops the folder "lora" from matching the current
                        // folder "loras/xl".
                        val descended = currentFolder == node.fullPath || currentFolder.startsWith(node.fullPath + "/")
                        // Clicking an open folder moves the current folder to its parent, which
                        // collapses it and everything below it. For example, "a/b" becomes "a",
                        // and a top-level "a" becomes "", which collapses the whole tree. Clicking
                        // a closed folder makes it the current folder, which closes any sibling
                        // branch that was open.
                        DropdownMenuItem(
                            text = { Text(node.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            onClick = {
                                currentFolder = if (descended)
                                    node.fullPath.substringBeforeLast('/', "")
                                else
                                    node.fullPath
                            },
                            shape = MenuDefaults.itemShape(index, rows.size).shape,
                            leadingIcon = {
                                Icon(
                                    imageVector = if (descended) Icons.Rounded.FolderOpen else Icons.Rounded.Folder,
                                    contentDescription = null,
                                    modifier = indent,
                                )
                            },
                            trailingContent = {
                                Icon(
                                    imageVector = if (descended) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                                    contentDescription = null,
                                )
                            },
                            modifier = widthModifier.semantics {
                                // Screen readers hear the open or closed state, because both icons
                                // have null descriptions.
                                stateDescription = if (descended) expandedLabel else collapsedLabel
                            },
                        )
                    }
                    is ModelTreeNode.Leaf -> {
                        // Selection is an exact match on the full path, so a file with the same
                        // name in another folder is not marked.
                        val selected = node.fullPath == selectedValue
                        // Unselected rows reserve a 24dp spacer with the same indent, so names
                        // line up with the checked row's icon.
                        DropdownMenuItem(
                            text = { Text(node.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            onClick = { onSelect(node.fullPath) },
                            shape = MenuDefaults.itemShape(index, rows.size).shape,
                            leadingIcon = {
                                if (selected) Icon(Icons.Rounded.Check, contentDescription = null, modifier = indent)
                                else Spacer(indent.size(24.dp))
                            },
                            modifier = widthModifier.semantics {
                                // Each file row is announced as a radio option with its own
                                // selected flag.
                                role = Role.RadioButton
                                this.selected = selected
                            },
                        )
                    }
                }
            }
        }
    }
}

// Flattens the tree into (node, depth) rows, descending only into folders on the path to expandedPath.
private fun visibleTreeRows(
    nodes: List<ModelTreeNode>,
    expandedPath: String,
    depth: Int = 0,
): List<Pair<ModelTreeNode, Int>> = buildList {
    // Every node at this level is emitted, whether or not it lies on the open path.
    for (node in nodes) {
        add(node to depth)
        // The same exact-or-ancestor test as ChoiceMenu's decides whether to descend, so row
        // expansion and the open icon agree.
        if (node is ModelTreeNode.Folder && (expandedPath == node.fullPath ||
                    expandedPath.startsWith(node.fullPath + "/"))
        ) {
            // Children are added directly under their folder at one level deeper. For the open
            // path "a/b", the children of "a" appear at depth 1 and the children of "b" at depth
            // 2, while a sibling "a/c" stays collapsed.
            addAll(visibleTreeRows(node.children, expandedPath, depth + 1))
        }
    }
}
