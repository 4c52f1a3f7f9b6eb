/*
 * Builds the workflow editor's top bar and bottom floating toolbar with Jetpack Compose. The top
 * row places a back button, a title pill and one trailing control. The pill's two text lines come
 * from pillLines for the current EditorStatus, and inside a subgraph the pill opens a menu of path
 * levels and reports the picked entry index through onPickLevel. The bottom toolbar chooses one of
 * three layouts (edit actions, mapping with a finish button, or zoom only) by which optional
 * arguments are non-null, and puts secondary actions into an overflow menu. All state comes from
 * the callers' parameters, apart from the two menus' open flags and the measured pill width kept
 * here.
 */
package sh.hnet.comfychair.ui.components.workflow

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.StickyNote2
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.AutoFixHigh
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DoNotDisturbOn
import androidx.compose.material.icons.rounded.DriveFileRenameOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.FitScreen
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.SelectAll
import androidx.compose.material.icons.rounded.UnfoldMore
import androidx.compose.material.icons.rounded.ViewModule
import androidx.compose.material3.DropdownMenuGroup
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenuPopup
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FloatingToolbarDefaults
import androidx.compose.material3.HorizontalFloatingToolbar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.shared.rememberMenuScrollModifier
import sh.hnet.comfychair.ui.components.shared.TooltipIconButton
import sh.hnet.comfychair.workflow.SubgraphLevelInfo

/**
 * Top bar of the editor: a 48 dp back button, the title pill stretched over the remaining width,
 * and at most one trailing control. The trailing slot takes the first matching case: nothing while
 * a connection is in progress, the selection counter when selectedCount is above zero, otherwise
 * the edit-structure button when onEditStructure is given. With none of these the pill keeps the
 * whole remaining width. path and onPickLevel pass straight through to the pill.
 */
@Composable
fun EditorTopRow(
    workflowName: String,
    status: EditorStatus,
    onBack: () -> Unit,
    onCancelConnection: () -> Unit,
    modifier: Modifier = Modifier,
    onEditStructure: (() -> Unit)? = null,
    selectedCount: Int = 0,
    onClearSelection: () -> Unit = {},
    path: List<SubgraphLevelInfo> = emptyList(),
    onPickLevel: (Int) -> Unit = {},
) = Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // Same surfaceContainerHigh container and onSurface content as the title pill and the
    // edit-structure button.
    FilledTonalIconButton(
        onClick = onBack,
        modifier = Modifier.size(48.dp),
        colors = IconButtonDefaults.filledTonalIconButtonColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
    ) {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.content_description_back))
    }
    // weight(1f) gives the pill whatever width the back button and the trailing control leave, so
    // a long name ellipsizes inside the pill instead of pushing the trailing control off the row.
    Box(Modifier.weight(1f)) {
        TitlePill(
            workflowName = workflowName,
            status = status,
            onCancelConnection = onCancelConnection,
            modifier = Modifier,
            path = path,
            onPickLevel = onPickLevel,
        )
    }
    when {
        // This case must stay first: while connecting the trailing slot stays empty even if items
        // are selected, leaving the pill's cancel button as the only extra action.
        status is EditorStatus.Connecting -> Unit

        selectedCount > 0 -> {
            // Clears the selection; the label shows how many items are selected.
            val clear = stringResource(R.string.content_description_clear_selection)
            FilledTonalButton(
                onClick = onClearSelection,
                contentPadding = PaddingValues(start = 12.dp, end = 16.dp),
                modifier = Modifier.heightIn(min = 48.dp).semantics {
                    // The visible content is only an icon and a number, so the spoken label joins
                    // the clear-selection text with the count.
                    contentDescription = "$clear, $selectedCount"
                },
            ) {
                // Decorative; the button's own semantics already carry the description.
                Icon(Icons.Rounded.Close, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                // For example, three selected items show the close icon followed by "3".
                Text(selectedCount.toString())
            }
        }

        // Optional action to edit the workflow structure.
        onEditStructure != null -> FilledTonalIconButton(
            onClick = onEditStructure,
            modifier = Modifier.size(48.dp),
            colors = IconButtonDefaults.filledTonalIconButtonColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
        ) {
            // Reached only when no connection is running and nothing is selected.
            Icon(Icons.Rounded.AutoFixHigh, stringResource(R.string.button_edit_structure))
        }
    }
}

/**
 * Workflow name and editor status inside one pill. While connecting it shows the linking label,
 * a hint and a cancel button; inside a subgraph it shows the level name and opens a menu of the
 * levels in the path.
 */
@Composable
private fun TitlePill(
    workflowName: String,
    status: EditorStatus,
    onCancelConnection: () -> Unit,
    modifier: Modifier,
    // Subgraph breadcrumb: its last element is the level being edited. A non-empty path makes
    // the pill open a menu for picking another level.
    path: List<SubgraphLevelInfo> = emptyList(),
    onPickLevel: (Int) -> Unit = {},
) {
    // Non-null only while connecting; it hides the level and switches the pill to the secondary
    // container colours.
    val connecting = status as? EditorStatus.Connecting
    // One fade spec serves both directions of the cross-fade between status kinds.
    val fadeSpec = MaterialTheme.motionScheme.defaultEffectsSpec<Float>()
    // The level being edited; not shown while a connection is in progress.
    val level = if (connecting != null) null else path.lastOrNull()
    // Only a tap on the pill surface sets this true; dismissing the popup or picking an entry sets
    // it back to false.
    var levelMenuOpen by remember { mutableStateOf(false) }
    // Measured pill width, used as the level menu's minimum width.
    var pillWidth by remember { mutableIntStateOf(0) }
    // onSizeChanged reports the pill width in pixels, and the density converts it to dp for the
    // menu's widthIn.
    val density = LocalDensity.current
    // Spoken description of the current level.
    val levelDescription = level?.let { stringResource(R.string.sg_path_a11y, it.name) }
    // Pill content; it cross-fades whenever the kind of status changes. `weight(1f)` + inner
    // ellipsis keep long values from pushing the trailing icon off screen.
    fun pillContent(): @Composable () -> Unit = {
        AnimatedContent(
            targetState = status,
            contentKey = { it::class },
            transitionSpec = { fadeIn(fadeSpec) togetherWith fadeOut(fadeSpec) },
            label = "pill",
        ) { target ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Read from the animated target, not the outer status, so outgoing content keeps
                // its own layout and colours while it fades out.
                val isConnecting = target is EditorStatus.Connecting
                // No end padding when a cancel button or dropdown arrow follows.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(
                            start = 20.dp,
                            top = 6.dp,
                            end = if (!isConnecting && level == null) 20.dp else 0.dp,
                            bottom = 6.dp,
                        ),
                    verticalArrangement = Arrangement.Center,
                ) {
                    // Computed for every status. Inside a subgraph level the first line is
                    // replaced by the level name below, and only the second line is used.
                    val lines = pillLines(workflowName, target, level)
                    // The first line takes one of three forms: the layers icon and level name
                    // inside a subgraph, the linking label while connecting, or the workflow name
                    // otherwise.
                    if (level != null && !isConnecting) {
                        // Subgraph level: layer icon and the level's name.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Decorative; levelDescription supplies the spoken text for the level.
                            Icon(
                                Icons.Rounded.Layers, null,
                                Modifier.size(16.dp),
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                level.name,
                                style = MaterialTheme.typography.titleSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    } else {
                        // Shows the workflow name, or the new-workflow label when the name is
                        // empty, or the linking label while connecting.
                        Text(
                            lines.first,
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The second line is the hint while connecting and the styled mode line
                    // otherwise. It switches to onSecondaryContainer while connecting to match the
                    // pill's secondary container.
                    Text(
                        lines.second,
                        style = MaterialTheme.typography.labelMedium,
                        color = if (isConnecting)
                            MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Trailing element: a cancel button while connecting, a dropdown arrow when a
                // level menu exists, otherwise nothing. The Column's end padding above is zero in
                // exactly the first two cases.
                if (isConnecting) {
                    // The pill surface itself is not clickable here, because level is null
                    // whenever a connection is in progress.
                    IconButton(onClick = onCancelConnection) {
                        Icon(Icons.Rounded.Close, null)
                    }
                } else if (level != null) {
                    // Only a visual cue: the whole Surface is the click target that opens the
                    // level menu.
                    Icon(
                        Icons.Rounded.ArrowDropDown,
                        null,
                        Modifier
                            .padding(start = 4.dp, end = 12.dp)
                            .size(20.dp),
                    )
                }
            }
        }
    }
    // Both Surface variants share this one modifier, so the size animation, width measurement and
    // live-region semantics stay the same whichever branch renders.
    val pillMod = modifier
        .heightIn(min = 48.dp)
        // Animate the pill's own size as the label line grows/shrinks when changing status.
        .animateContentSize(MaterialTheme.motionScheme.defaultSpatialSpec())
        .onSizeChanged { pillWidth = it.width }
        .semantics {
            // Announce status changes without moving focus.
            liveRegion = LiveRegionMode.Polite
            // Set only inside a subgraph, where levelDescription is non-null; otherwise this block
            // adds no description.
            levelDescription?.let { contentDescription = it }
        }
    // The level menu anchors to the pill.
    Box {
        // The clickable Surface overload is a separate function, so two calls are needed. Only the
        // level branch gets onClick, so outside subgraphs and while connecting a tap on the pill
        // does nothing. The secondary colours can only apply in the else branch, because that is
        // the only branch where connecting can be non-null.
        when {
            // Tappable only when there is a level menu to open.
            level != null -> Surface(
                onClick = { levelMenuOpen = true },
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                contentColor = MaterialTheme.colorScheme.onSurface,
                modifier = pillMod,
                content = pillContent(),
            )

            else -> Surface(
                shape = CircleShape,
                color = if (connecting != null) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh,
                contentColor = if (connecting != null) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurface,
                modifier = pillMod,
                content = pillContent(),
            )
        }
        // Level menu: the workflow itself followed by each subgraph level.
        DropdownMenuPopup(
            expanded = levelMenuOpen && level != null,
            onDismissRequest = { levelMenuOpen = false },
            modifier = rememberMenuScrollModifier()
                .widthIn(min = with(density) { pillWidth.toDp() }),
        ) {
            // Uses the same empty-name fallback as pillLines, so the menu's root entry matches the
            // pill when the workflow is unnamed.
            val rootName = workflowName.ifEmpty { stringResource(R.string.label_new_workflow) }
            // Index 0 is the root and index i is path[i - 1]; onPickLevel receives this entry
            // index. Example: path [A, B] gives entries [root, A, B]. Tapping root calls
            // onPickLevel(0) and tapping A calls onPickLevel(1). Tapping B, the last entry and the
            // level being edited, only closes the menu.
            val entries = listOf(rootName) + path.map { it.name }
            // The current level is bold and marked selected; picking it only closes the menu.
            DropdownMenuGroup(shapes = MenuDefaults.groupShape(0, 1)) {
                entries.forEachIndexed { i, name ->
                    val top = i == entries.lastIndex
                    // Each item's shape comes from its position among all entries, so the whole
                    // list forms one group.
                    DropdownMenuItem(
                        onClick = {
                            levelMenuOpen = false
                            if (!top) onPickLevel(i)
                        },
                        text = { Text(name, fontWeight = if (top) FontWeight.Bold else null) },
                        shape = MenuDefaults.itemShape(i, entries.size).shape,
                        modifier = Modifier.semantics { if (top) selected = true },
                        leadingIcon = {
                            Icon(
                                if (i == 0) {
                                    Icons.Rounded.AccountTree // the workflow's root graph
                                } else {
                                    Icons.Rounded.Layers // a subgraph level
                                },
                                null,
                            )
                        },
                        trailingContent = if (top) {
                            {
                                // The check icon carries the spoken selected label. The item's
                                // semantics also set selected for the same entry.
                                Icon(Icons.Rounded.Check, stringResource(R.string.label_item_selected))
                            }
                        } else {
                            null
                        },
                    )
                }
            }
        }
    }
}

/** The pill's label line and hint line for the current status. */
@Composable
private fun pillLines(
    workflowName: String, status: EditorStatus,
    level: SubgraphLevelInfo?,
): Pair<String, AnnotatedString> {
    // The label line for every non-connecting status. An empty workflow name falls back to the
    // new-workflow label.
    val root = workflowName.ifEmpty { stringResource(R.string.label_new_workflow) }
    // A connecting status gets a linking label and a plain hint. The linking label uses inputName
    // when it is given, and otherwise the shown slot type. Every other status gets the root name
    // and a styled mode line.
    return when (status) {
        is EditorStatus.Connecting -> (
            status.inputName
                ?.let { stringResource(R.string.label_editor_linking, it) }
                ?: stringResource(R.string.label_editor_connecting, shownSlotType(status.slotType))
            ) to AnnotatedString(
            when {
                // The hint takes the first matching case, so order matters. The zoom-in hint wins
                // over no-targets, and socket-list hints win over the tap hints. Example:
                // fromOutput = true and toValues = true, with the other flags false, gives the
                // tap-input-or-value hint.
                status.zoomInToConnect -> stringResource(R.string.label_editor_zoom_in_to_connect)
                // Nothing in view accepts this slot type.
                status.noTargets ->
                    stringResource(R.string.hint_editor_no_target, shownSlotType(status.slotType))
                // Connecting to a subgraph's socket list.
                status.toAddSocket && status.fromOutput -> stringResource(R.string.sg_connect_hint_outputs)
                // Reached when toAddSocket is set but the connection does not start from an
                // output.
                status.toAddSocket -> stringResource(R.string.sg_connect_hint_inputs)
                // toValues is checked only together with fromOutput, so a connection that starts
                // from an input ignores it.
                status.fromOutput && status.toValues -> stringResource(R.string.hint_editor_tap_input_or_value)
                status.fromOutput -> stringResource(R.string.hint_editor_tap_input)
                else -> stringResource(R.string.hint_editor_tap_output)
            },
        )

        else -> {
            // Each branch yields the bold mode text and an optional state text. A null state
            // leaves out the dash and italic part. The outer when has already returned for
            // Connecting, so that branch here only keeps this when exhaustive.
            val (mode, state) = when (status) {
                // Graph mode always reads as read-only. NodeValues shows the plural changed count
                // only when changed is above zero, so changed = 0 shows the mode alone.
                EditorStatus.Graph -> stringResource(R.string.label_editor_mode_graph) to
                    stringResource(R.string.label_editor_state_read_only)

                is EditorStatus.NodeValues -> stringResource(R.string.label_editor_mode_node_values) to
                    if (status.changed > 0) pluralStringResource(
                        R.plurals.label_node_changed_count, status.changed, status.changed
                    ) else null

                is EditorStatus.Editing -> stringResource(R.string.label_editor_mode_editing) to
                    when {
                        // Editing shows the first true flag among placement, zoom-in and unsaved.
                        // With both placement and unsaved set, only placement shows; with none
                        // set, there is no state text.
                        status.placement -> stringResource(R.string.label_editor_state_placement)
                        status.zoomInToConnect -> stringResource(R.string.label_editor_state_zoom_in)
                        status.unsaved -> stringResource(R.string.label_editor_state_unsaved)
                        else -> null
                    }

                is EditorStatus.Mapping -> stringResource(
                    if (status.import) R.string.label_editor_mode_import
                    else R.string.label_editor_mode_saving
                ) to stringResource(R.string.label_editor_state_map_fields)

                is EditorStatus.Connecting -> error("handled above")
            }
            // How often the current subgraph level is used, when more than once.
            val copies = level?.usedCount?.takeIf { it > 1 }
                ?.let { pluralStringResource(R.plurals.sg_copies, it, it) }
            // "Mode (copies) – state": mode in bold, state in italics.
            root to AnnotatedString.Builder().apply {
                // The mode is always present and is the only bold span.
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(mode) }
                // The copies part appears only for a level used more than once. No level, or
                // usedCount 1, adds nothing; usedCount 3 appends a space and the plural copies
                // text for 3 in parentheses.
                copies?.let { append(" ($it)") }
                // The en dash and italic state follow only when a state exists.
                state?.let {
                    append(" – ")
                    withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(it) }
                }
            }.toAnnotatedString()
        }
    }
}

/**
 * The editor's bottom toolbar: edit actions with a save button when [edit] is set, zoom controls
 * with a finish button while mapping, otherwise zoom controls only.
 */
@Composable
fun EditorToolbar(
    zoom: EditorToolbarActions,
    modifier: Modifier = Modifier,
    edit: EditorEditActions? = null,
    onFinishMapping: (() -> Unit)? = null,
    canFinishMapping: Boolean = false,
) = when {
    // Edit layout; it wins over the mapping layout when both edit and onFinishMapping are given.
    edit != null -> {
        // Resolved outside the semantics block, because stringResource is composable and the
        // semantics lambda is not.
        val save = stringResource(R.string.button_save)
        // Save is the floating action button. Its check icon is decorative, and the spoken text
        // comes from save.
        HorizontalFloatingToolbar(
            expanded = true,
            floatingActionButton = {
                FloatingToolbarDefaults.VibrantFloatingActionButton(
                    onClick = edit.onSave,
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    modifier = Modifier.semantics { contentDescription = save },
                ) { Icon(Icons.Rounded.Check, contentDescription = null) }
            },
            modifier = modifier,
        ) {
            // Resize smoothly when the set of actions changes.
            val reflow = MaterialTheme.motionScheme.defaultSpatialSpec<androidx.compose.ui.unit.IntSize>()
            // This row holds every edit action; animateContentSize with the reflow spec eases
            // width changes when the selection switches between the two action sets.
            Row(
                modifier = Modifier.animateContentSize(reflow),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Canvas-wide actions, offered in the overflow menu in every selection state.
                val modeGroup = buildList {
                    // Clean-up is hidden during manual placement. The placement toggle is always
                    // added and its label flips with the placement state, so modeGroup is never
                    // empty and the overflow menu always has at least one group.
                    if (!edit.placement) add(MenuAction(R.string.workflow_editor_cleanup, Icons.Rounded.AutoFixHigh, edit.onCleanUp))
                    add(MenuAction(if (edit.placement) R.string.menu_disable_manual_placement else R.string.menu_enable_manual_placement, Icons.Rounded.GridView, edit.onTogglePlacement))
                }
                when {
                    // Nothing selected: adding things, plus renaming the open subgraph.
                    edit.selectedItems == 0 -> {
                        // The add-node and add-note buttons appear only while nothing is selected.
                        TooltipIconButton(Icons.Rounded.Add, stringResource(R.string.workflow_editor_add_node), edit.onAddNode)
                        TooltipIconButton(Icons.AutoMirrored.Rounded.StickyNote2, stringResource(R.string.workflow_editor_add_note), edit.onAddNote)
                        // Holds the rename-this-subgraph item only when its callback is non-null.
                        // An empty list is dropped by the filter below.
                        val subgraph = listOfNotNull(
                            edit.onRenameThisSubgraph?.let { MenuAction(R.string.sg_rename_this, Icons.Rounded.Edit, it) },
                        )
                        // Menu order with nothing selected: the subgraph group, then the mode
                        // group.
                        EditMoreMenu(groups = listOf(subgraph, modeGroup).filter { it.isNotEmpty() })
                    }

                    // Something selected: actions on the selection.
                    else -> {
                        // A selection without any nodes makes hasNodes false, even though
                        // selectedItems is above zero.
                        val hasNodes = edit.selectedNodes > 0
                        // Duplicate and bypass stay in the row but are disabled without selected
                        // nodes, so the row's layout does not shift.
                        TooltipIconButton(Icons.Rounded.ContentCopy, stringResource(R.string.workflow_editor_duplicate_node), edit.onDuplicate, enabled = hasNodes)
                        TooltipIconButton(Icons.Rounded.DoNotDisturbOn, stringResource(R.string.node_editor_bypass), edit.onBypass, enabled = hasNodes)
                        // Grouping is offered for any non-empty selection, with or without nodes.
                        TooltipIconButton(Icons.Rounded.SelectAll, stringResource(R.string.workflow_editor_group), edit.onGroup)
                        // Renaming and editing the selected node, note or group.
                        val editGroup = buildList {
                            // Each rename or edit item appears only when its callback is non-null.
                            // Ungroup instead depends on the canUngroup flag, with an
                            // always-present callback.
                            edit.onRenameNode?.let { add(MenuAction(R.string.title_node_editor_rename, Icons.Rounded.DriveFileRenameOutline, it)) }
                            edit.onEditNote?.let { add(MenuAction(R.string.workflow_editor_edit_note_content, Icons.Rounded.EditNote, it)) }
                            edit.onRenameGroup?.let { add(MenuAction(R.string.title_workflow_editor_rename_group, Icons.Rounded.DriveFileRenameOutline, it)) }
                            if (edit.canUngroup) add(MenuAction(R.string.workflow_editor_ungroup, Icons.Rounded.ViewModule, edit.onUngroup))
                        }
                        // Subgraph structure actions come first in the menu.
                        val subgraph = listOfNotNull(
                            edit.onMakeSubgraph?.let { MenuAction(R.string.sg_make, Icons.Rounded.Layers, it) },
                            edit.onUnpackSubgraph?.let { MenuAction(R.string.sg_unpack, Icons.Rounded.UnfoldMore, it) },
                        )
                        // Menu order with a selection: subgraph, edit, mode. Empty groups are
                        // removed first, so no empty group shape or stray spacer appears.
                        EditMoreMenu(groups = listOf(subgraph, editGroup, modeGroup).filter { it.isNotEmpty() })
                        // Destructive: last in the row and tinted with the error colour.
                        TooltipIconButton(Icons.Rounded.Delete, stringResource(R.string.workflow_editor_delete_node), edit.onDelete, tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
    // Mapping layout, used only when edit is null and onFinishMapping is given.
    onFinishMapping != null -> {
        // This one string is both the spoken label and the reason: the finish text when ready, and
        // the blocked explanation otherwise.
        val reason = stringResource(
            if (canFinishMapping) R.string.button_finish
            else R.string.content_description_finish_blocked,
        )
        // Finish is blocked until the field map is complete: the button keeps its place, looks
        // muted and reports itself disabled to accessibility services.
        HorizontalFloatingToolbar(
            expanded = true,
            floatingActionButton = {
                FloatingToolbarDefaults.VibrantFloatingActionButton(
                    onClick = { if (canFinishMapping) onFinishMapping() },
                    containerColor = if (canFinishMapping) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHighest,
                    contentColor = if (canFinishMapping) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.semantics {
                        contentDescription = reason
                        // Accessibility services are told the button is disabled, while the click
                        // lambda itself ignores taps. The button stays enabled, so it keeps its
                        // place and shape.
                        if (!canFinishMapping) disabled()
                    },
                ) { Icon(Icons.Rounded.Check, contentDescription = null) }
            },
            modifier = modifier,
        ) {
            // Besides the finish button, mapping offers only the zoom controls.
            ZoomGroup(zoom)
        }
    }

    else -> HorizontalFloatingToolbar(expanded = true, modifier = modifier) {
        // Fallback layout with no floating action button.
        ZoomGroup(zoom)
    }
}

/** Zoom out, the zoom percentage (tap for 100%), zoom in and fit. */
@Composable
private fun ZoomGroup(actions: EditorToolbarActions) {
    // Every control here just calls the matching callback in EditorToolbarActions.
    TooltipIconButton(Icons.Rounded.Remove, stringResource(R.string.workflow_editor_zoom_out), actions.onZoomOut)
    // The percentage is the button: tapping it returns to 100%.
    val percent = (actions.scale * 100f).toInt()
    // toInt truncates toward zero: scale 0.756 becomes 75.6 and then 75, and scale 1.0 becomes
    // 100. The spoken label and the visible text use the same percent but different string
    // resources.
    val label = stringResource(R.string.content_description_zoom_level, percent)
    // The whole text button calls onZoom100.
    TextButton(
        onClick = actions.onZoom100,
        modifier = Modifier.semantics { contentDescription = label },
        contentPadding = PaddingValues(horizontal = 8.dp),
    ) {
        // Fixed width so the button does not resize as the percentage changes.
        Box(Modifier.width(44.dp), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.workflow_editor_zoom_percentage, percent), maxLines = 1)
        }
    }
    // Zoom in sits after the percentage, mirroring zoom out before it.
    TooltipIconButton(Icons.Rounded.Add, stringResource(R.string.workflow_editor_zoom_in), actions.onZoomIn)
    // The reset-zoom label is bound to onFit.
    TooltipIconButton(Icons.Rounded.FitScreen, stringResource(R.string.workflow_editor_reset_zoom), actions.onFit)
}

/**
 * A `⋮` button opening a popup menu of [groups], separated by [MenuDefaults.GroupSpacing].
 * Picking an item closes the menu and runs the item's action.
 */
@Composable
private fun EditMoreMenu(groups: List<List<MenuAction>>) {
    // Each menu instance keeps its own open flag, which only the ⋮ button sets to true.
    var open by remember { mutableStateOf(false) }
    Box {
        TooltipIconButton(
            icon = Icons.Rounded.MoreVert,
            contentDescription = stringResource(R.string.workflow_editor_more),
            onClick = { open = true },
        )
        // The popup anchors to the enclosing Box, which holds only the ⋮ button.
        DropdownMenuPopup(
            expanded = open,
            onDismissRequest = { open = false },
        ) {
            // A spacer goes only between groups, never before the first one.
            groups.forEachIndexed { groupIndex, group ->
                if (groupIndex > 0) Spacer(Modifier.height(MenuDefaults.GroupSpacing))
                // The group shape depends on the group's index and the total group count. Item
                // shapes inside it use the item's index within its own group.
                DropdownMenuGroup(shapes = MenuDefaults.groupShape(groupIndex, groups.size)) {
                    group.forEachIndexed { itemIndex, action ->
                        val shape = MenuDefaults.itemShape(itemIndex, group.size).shape
                        // Picking an item resets open before running its action.
                        DropdownMenuItem(
                            text = { Text(stringResource(action.labelRes)) },
                            onClick = {
                                open = false
                                action.onClick()
                            },
                            shape = shape,
                            leadingIcon = { Icon(action.icon, contentDescription = null) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * The slot type as shown in the connecting label: ComfyUI's wildcard `*` and `COMFY_MATCHTYPE`
 * types read as "any".
 */
@Composable
@ReadOnlyComposable
private fun shownSlotType(type: String): String =
    if (type == "*" || type.startsWith("COMFY_MATCHTYPE")) stringResource(R.string.label_editor_any_type) else type
