/*
 * Builds the long-press menu for one socket in the workflow editor. SocketMenu reads custom
 * fields, node definitions and links from the UI state and graph, and picks one of four row lists
 * by mode. It renders those lists as SocketMenuItem rows in a popup placed at the socket's screen
 * position. Each row's action calls back into WorkflowEditorViewModel, and the only local state is
 * whether the add-to-field list is showing.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AddBox
import androidx.compose.material.icons.rounded.AddCircleOutline
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material3.DropdownMenuGroup
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenuPopup
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import sh.hnet.comfychair.R
import sh.hnet.comfychair.model.FieldTarget
import sh.hnet.comfychair.viewmodel.WorkflowEditorViewModel
import sh.hnet.comfychair.workflow.EditorDialog
import sh.hnet.comfychair.workflow.InputValue
import sh.hnet.comfychair.workflow.SlotPosition
import sh.hnet.comfychair.workflow.Subgraphs
import sh.hnet.comfychair.workflow.WorkflowEditorUiState
import sh.hnet.comfychair.workflow.WorkflowGraph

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

/**
 * The menu of a long-pressed socket: in structure editing its links (connect, disconnect, a node to
 * link to it); while mapping, the custom field on the input. It stands at the socket and closes
 * before a row's action runs, so a dialog or sheet that the row opens is not drawn under it.
 */
@Composable
internal fun SocketMenu(viewModel: WorkflowEditorViewModel, state: WorkflowEditorUiState, graph: WorkflowGraph, slot: SlotPosition) {
    /**
     * Keyed on slot, so opening the menu on another socket starts again at the top-level list.
     */
    var addingToField by remember(slot) { mutableStateOf(false) }
    val target = FieldTarget(slot.nodeId, slot.slotName)
    /**
     * Only the first custom field that already targets this input is used, even if several list
     * it.
     */
    val field = state.customFields.firstOrNull { target in it.targets }
    val node = graph.nodes.firstOrNull { it.id == slot.nodeId }
    /**
     * This is null when the node, its class definition or an input with this name is missing.
     */
    val definition = node?.let { state.nodeDefinitionsMap[it.classType] }?.inputs?.firstOrNull { it.name == slot.slotName }
    /**
     * Only a literal input passes a value; a linked or absent input passes null.
     */
    val type = viewModel.fieldTypeOf(definition, (node?.inputs?.get(slot.slotName) as? InputValue.Literal)?.value)
    /**
     * These fields are the candidates for "add to field"; when the list is empty, that row is
     * disabled.
     */
    val fields = state.customFields.filter { it.type == type }
    /**
     * This drives both the enabled state of Disconnect and the "free" suffix in the header.
     */
    val linked = viewModel.linksOf(graph, slot).isNotEmpty()
    /**
     * Branch order matters: the add-to-field list wins first, and in structure editing the field
     * membership is ignored.
     */
    val items = when {
        // Each candidate field becomes a row whose styled label, the field name, replaces the
        // resource text.
        addingToField -> fields.map { f ->
            SocketMenuItem(R.string.menu_editor_add_to_field, Icons.Rounded.Add, label = AnnotatedString(f.name)) {
                // Keeps the field's id and name and extends its targets with this input.
                viewModel.updateCustomField(f.id, f.name, f.targets + target)
            }
        }
        !state.isMappingMode -> listOf(
            SocketMenuItem(R.string.menu_editor_connect, Icons.Rounded.Link) {
                // Routes by socket direction to the same handlers as tapping an output or input
                // slot.
                if (slot.isOutput) viewModel.onOutputSlotTapped(slot) else viewModel.onInputSlotTapped(slot)
            },
            SocketMenuItem(R.string.menu_editor_disconnect, Icons.Rounded.LinkOff, enabled = linked) {
                viewModel.disconnect(slot)
            },
            SocketMenuItem(R.string.menu_editor_add_node, Icons.Rounded.AddBox) { viewModel.showNodeBrowser(slot) },
        )
        field != null -> listOf(
            SocketMenuItem(R.string.menu_editor_edit_field, Icons.Rounded.Edit) { viewModel.openDialog(EditorDialog.EditField(field.id)) },
            SocketMenuItem(R.string.menu_editor_remove_from_field, Icons.Rounded.RemoveCircleOutline) {
                // Keeps the id and name and drops only this input from the field's targets.
                viewModel.updateCustomField(field.id, field.name, field.targets - target)
            },
        )
        else -> listOf(
            SocketMenuItem(R.string.menu_editor_make_field, Icons.Rounded.AddCircleOutline) { viewModel.onValuePicked(slot) },
            SocketMenuItem(R.string.menu_editor_add_to_field, Icons.Rounded.Add, Icons.Rounded.ChevronRight, closesMenu = false, enabled = fields.isNotEmpty()) {
                // The closesMenu = false flag keeps the popup open, so it recomposes with the
                // field list and the add-to-field header.
                addingToField = true
            },
        )
    }
    val header = when {
        addingToField -> R.string.label_editor_add_to_field_header
        slot.isOutput -> R.string.label_editor_output_menu_header
        else -> R.string.label_editor_socket_menu_header
    }
    /**
     * An unlinked socket gets a header of the form "header: name · free"; a linked one gets no
     * suffix.
     */
    val free = if (!linked) " · " + stringResource(R.string.label_editor_socket_menu_free) else ""
    /**
     * Maps graph coordinates to screen space: a position of (100, 50) at scale 2 with offset (10,
     * 20) gives (210, 120), which is then rounded to whole pixels.
     */
    val at = state.offset + slot.position * state.scale
    Box(Modifier.offset { IntOffset(at.x.roundToInt(), at.y.roundToInt()) }) {
        // The popup is always expanded while composed; dismissing it calls dismissSocketMenu.
        DropdownMenuPopup(expanded = true, onDismissRequest = viewModel::dismissSocketMenu) {
            // The shape describes a single group, index 0 of 1.
            DropdownMenuGroup(shapes = MenuDefaults.groupShape(0, 1)) {
                Text(
                    stringResource(header) + ": " + Subgraphs.displayName(slot.slotName) + free,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
                // Each row's shape depends on its index among items.size, and the trailing icon is
                // added only when one is set.
                items.forEachIndexed { i, item ->
                    DropdownMenuItem(
                        text = { Text(item.label ?: AnnotatedString(stringResource(item.labelRes))) },
                        onClick = {
                            if (item.closesMenu) viewModel.dismissSocketMenu()
                            item.action()
                        },
                        shape = MenuDefaults.itemShape(i, items.size).shape,
                        leadingIcon = { Icon(item.icon, contentDescription = null) },
                        trailingContent = item.trailing?.let { { Icon(it, contentDescription = null) } },
                        enabled = item.enabled,
                    )
                }
            }
        }
    }
}
