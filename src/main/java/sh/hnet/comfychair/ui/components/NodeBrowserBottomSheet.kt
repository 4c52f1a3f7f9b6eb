package sh.hnet.comfychair.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.FilterAltOff
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.ListItemShapes
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.storage.NodeBrowserPrefs
import sh.hnet.comfychair.ui.components.settings.groupShapes
import sh.hnet.comfychair.ui.components.shared.NoOverscrollContainer
import sh.hnet.comfychair.ui.components.shared.SearchCountLine
import sh.hnet.comfychair.ui.components.shared.SearchEmptyState
import sh.hnet.comfychair.ui.components.shared.SearchField
import sh.hnet.comfychair.ui.components.shared.SearchFilter
import sh.hnet.comfychair.ui.components.shared.SearchFilterChips
import sh.hnet.comfychair.ui.components.shared.highlighted
import sh.hnet.comfychair.util.ConnectionValidator
import sh.hnet.comfychair.workflow.GraphColors
import sh.hnet.comfychair.workflow.InputDefinition
import sh.hnet.comfychair.workflow.NodeBrowserTree
import sh.hnet.comfychair.workflow.NodeTypeDefinition

/** Vertical padding above the list's first row. A constant so the scroll maths agree. */
private val LIST_TOP_PADDING = 8.dp

/** Indent step for tree rows. */
private val TREE_INDENT = 16.dp

/**
 * Bottom sheet for browsing node types.
 *
 * @param filterToOutputType    when non-null, offer only node types that have an input accepting
 *   this output type. The filter starts on and can be turned off from its chip.
 * @param filterToInputType     when non-null, offer only node types that have an output compatible
 *   with this input type, using the same rules as the canvas ([ConnectionValidator]).
 * @param filterToOutputOptions options of the offered output, passed on to [ConnectionValidator].
 * @param filterToInputList the input being fed, passed on to [ConnectionValidator].
 * @param fromSubgraphInput true when the offered slot is a subgraph input handle rather than a
 *   node output.
 */
@Composable
fun NodeBrowserBottomSheet(
    nodeTypesByCategory: Map<String, List<NodeTypeDefinition>>,
    sheetState: SheetState,
    onNodeTypeSelected: (NodeTypeDefinition) -> Unit,
    onDismiss: () -> Unit,
    filterToOutputType: String? = null,
    filterToInputType: String? = null,
    filterToOutputOptions: List<String>? = null,
    filterToInputList: InputDefinition? = null,
    fromSubgraphInput: Boolean = false,
) {
    val context = LocalContext.current
    val searchState = rememberTextFieldState()
    val query = searchState.text.toString()
    val filterType = filterToOutputType ?: filterToInputType
    // The filter starts on when there is one, and its chip turns it off and on again.
    var filterActive by remember {
        // The filter is seeded once. A later change of filterType does not turn it back on or off.
        mutableStateOf(filterType != null)
    }
    var listView by remember {
        mutableStateOf(NodeBrowserPrefs.isListView(context))
    }

    // `nodeTypesByCategory` is keyed by category, so a node type appearing in two categories
    // arrives twice; the browser works on the set.
    val allTypes =
        remember(nodeTypesByCategory) {
            // distinctBy keeps the first definition met for each class type, in the map's
            // iteration order.
            nodeTypesByCategory.values
                .flatten()
                .distinctBy { it.classType }
        }
    val filteredTypes =
        remember(allTypes, filterType) {
            // Only allTypes and filterType key this. The options, input list and subgraph flag are
            // read as they were at that time.
            if (filterType == null) {
                allTypes
            } else {
                allTypes.filter { candidate ->
                    fits(
                        filterToOutputType,
                        filterToOutputOptions,
                        fromSubgraphInput,
                        filterToInputType,
                        filterToInputList,
                        candidate,
                    )
                }
            }
        }
    // The tree, index and search below are all built from this list, so search results already
    // honour the filter while it is on.
    val offered = if (filterActive) filteredTypes else allTypes
    val tree =
        remember(offered) {
            NodeBrowserTree.build(offered)
        }
    val index =
        remember(offered) {
            NodeBrowserTree.index(offered)
        }
    val results =
        remember(index, query) {
            NodeBrowserTree.searchIndex(index, query)
        }
    val searching = query.isNotBlank()

    // A filtered open holds the folder offering the most options, so the candidates are on
    // screen; otherwise everything starts folded.
    var open by remember {
        mutableStateOf(
            if (filterType == null) {
                emptyList()
            } else {
                listOfNotNull(
                    (tree.builtIn + tree.extensions)
                        .maxByOrNull { it.count }
                        ?.key,
                )
            },
        )
    }

    // A folder that was just opened is scrolled to. Scrolling has to wait for its rows to
    // exist, so it goes through pendingScroll and the LaunchedEffect on the rows applies it.
    var pendingScroll by remember {
        mutableStateOf<String?>(null)
    }

    val builtInLabel = stringResource(R.string.node_section_builtin)
    val extensionsLabel = stringResource(R.string.node_section_extensions)

    val rows =
        remember(tree, open, searching, results, listView, index) {
            buildList {
                when {
                    // A search overrides both views and gives one flat list at depth 0.
                    searching -> {
                        results.forEachIndexed { i, r ->
                            add(BrowserRow.Node(r, 0, i, results.size, "found"))
                        }
                    }

                    listView -> {
                        // One flat alphabet, grouped by its first letter, instead of a tree of
                        // categories. Digits and the like gather under '#', which sorts last.
                        val byName =
                            NodeBrowserTree
                                .byName(index)
                                .groupBy { e ->
                                    val c = e.name.firstOrNull()
                                    // Upper-casing puts "load" and "Load" under the same heading.
                                    if (c != null && c.isLetter()) c.uppercaseChar() else '#'
                                }
                        // '#' is compared as "~", which sorts after "A"–"Z", so the catch-all
                        // group follows the letters.
                        for ((letter, entries) in byName.entries.sortedWith(compareBy { if (it.key == '#') "~" else it.key.toString() })) {
                            add(BrowserRow.Section(if (letter == '#') "#" else letter.toString()))
                            entries.forEachIndexed { i, e ->
                                add(BrowserRow.Node(e.node, 0, i, entries.size, "letter_$letter"))
                            }
                        }
                    }

                    else -> {
                        listOf(builtInLabel to tree.builtIn, extensionsLabel to tree.extensions).forEach { (label, folders) ->
                            if (folders.isNotEmpty()) {
                                add(BrowserRow.Section(label))
                                // Numbered within the section, in the order the rows are
                                // emitted, so each row knows its place in the group for its shape.
                                val local = mutableListOf<BrowserRow>()
                                // addFolder leaves index and count at 0. They are filled in below,
                                // numbered across every row of the section, nested ones included,
                                // so the whole section draws as a single segmented group.
                                folders.forEach { addFolder(local, open, it, 0) }
                                local.forEachIndexed { i, row ->
                                    when (row) {
                                        is BrowserRow.Folder -> add(row.copy(index = i, count = local.size))
                                        is BrowserRow.Node -> add(row.copy(index = i, count = local.size))
                                        else -> add(row)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    val listState = rememberLazyListState()

    // Reset the scroll when the view changes or a search begins, so the results do not open
    // wherever the tree was scrolled.
    LaunchedEffect(query) {
        // A cleared search does not scroll, so the tree comes back at the list's current position.
        if (query.isNotBlank()) listState.scrollToItem(0)
    }
    // This also runs on first composition, when the list is already at the top.
    LaunchedEffect(listView) { listState.scrollToItem(0) }

    // Height of a folder row, measured from the list once one is laid out; 50dp until then.
    val density = LocalDensity.current
    // This is kept across recompositions, so a measured height is not lost when the rows change.
    val rowHeight = remember { mutableIntStateOf(with(density) { 50.dp.roundToPx() }) }
    val padding = with(density) { LIST_TOP_PADDING.roundToPx() }

    // The item size includes the 2dp spacer that follows each folder row. The pinned column also
    // stacks a FolderRow and the same spacer, so one measured height serves both the pin band and
    // the scroll offset. Null and zero sizes are ignored, so the 50dp guess stays until a real
    // folder row has been laid out.
    LaunchedEffect(listState) {
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo
                .firstOrNull { it.key is String && (it.key as String).startsWith("folder_") }
                ?.size
        }.collect { if (it != null && it > 0) rowHeight.intValue = it }
    }

    // Applied once the rows have been rebuilt with the opened folder's contents.
    LaunchedEffect(pendingScroll, rows) {
        // Nothing is pending for most rebuilds of `rows`.
        val folderKey = pendingScroll ?: return@LaunchedEffect
        val from = rows.indexOfFirst { it.key == "folder_$folderKey" }
        // indexOf gives -1 when the folder is no longer open, and this is treated as the first
        // run.
        val run = open.indexOf(folderKey).coerceAtLeast(0)
        // Land the folder just below the folders still held open over it, so its rows are not
        // swallowed by the pins it will join.
        val offset = if (run == 0) 0 else -(rowHeight.intValue * run - padding)
        // When the folder row is missing, nothing scrolls. The request is still cleared, so it
        // cannot fire on a later rebuild.
        if (from >= 0) listState.animateScrollToItem(from, offset)
        // Cleared after applying, so later rebuilds of `rows` do not scroll again.
        pendingScroll = null
    }

    // The open folders whose rows have scrolled above the list or under the pins before them,
    // derived from the scroll position. Empty in the alphabet and in search, which have no
    // folders to pin.
    val sticky by remember(searching, listView, open, rows) {
        derivedStateOf {
            if (listView || searching) {
                emptyList()
            } else {
                val info = listState.layoutInfo.visibleItemsInfo
                val first = listState.firstVisibleItemIndex
                buildList {
                    open.forEachIndexed { run, key ->
                        val at = rows.indexOfFirst { it.key == "folder_$key" }
                        // A folder pins once its row is above the first visible item, or once its
                        // top has moved into the band the earlier pins cover. With rowHeight 150,
                        // the third open folder (run 2) pins when its offset drops below 300. A
                        // row that is not laid out counts as Int.MAX_VALUE, so it pins only when
                        // it lies above `first`.
                        val pass =
                            at >= 0 &&
                                (
                                    at < first || (info.firstOrNull { it.index == at }?.offset ?: Int.MAX_VALUE) < run * rowHeight.intValue
                                )
                        // Folders held open but not found in `rows`, such as those inside a closed
                        // parent, are skipped. The pins therefore keep the order of `open`,
                        // without gaps.
                        if (!pass) return@forEachIndexed
                        (rows[at] as? BrowserRow.Folder)?.let { add(it) }
                    }
                }
            }
        }
    }

    // Dark surfaces get the dark palette.
    val palette = GraphColors.palette(MaterialTheme.colorScheme.surface.luminance() < 0.5f)
    val chip = MaterialTheme.colorScheme.surfaceContainerHighest
    // stringResource can only be read during composition. It is resolved here so that the
    // non-composable choose() can show it.
    val unmet: String? = if (filterType == null) null else stringResource(R.string.node_not_connected, filterType)

    fun choose(definition: NodeTypeDefinition) {
        // A node that does not fit the filter is still let through, with a toast explaining
        // it rather than a refusal.
        if (filterType != null &&
            !fits(
                filterToOutputType,
                filterToOutputOptions,
                fromSubgraphInput,
                filterToInputType,
                filterToInputList,
                definition,
            )
        ) {
            // The toast is shown and the node is still selected.
            Toast.makeText(context, unmet, Toast.LENGTH_SHORT).show()
        }
        onNodeTypeSelected(definition)
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(modifier = Modifier.fillMaxSize().navigationBarsPadding().imePadding()) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 16.dp)) {
                Text(
                    stringResource(R.string.node_browser_title),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                // The choice is saved, so the next open of the sheet starts in the same view.
                ViewSwitch(listView) {
                    listView = it
                    NodeBrowserPrefs.setListView(context, it)
                }
            }

            SearchField(
                searchState,
                pluralStringResource(R.plurals.node_search_hint, offered.size, offered.size),
                Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
            )
            if (filterType != null) {
                val chipLabel =
                    stringResource(
                        if (filterToOutputType != null) R.string.node_browser_accepts_input else R.string.node_browser_provides_output,
                        filterType,
                    )
                // The socket's colour from the canvas.
                val color = palette.slot(filterType) ?: MaterialTheme.colorScheme.onSurfaceVariant
                SearchFilterChips(
                    listOf(
                        SearchFilter(
                            key = "socket",
                            label = chipLabel,
                            selected = filterActive,
                            onToggle = { filterActive = !filterActive },
                            leading = {
                                Box(Modifier.size(10.dp).clip(CircleShape).background(color))
                            },
                        ),
                    ),
                    { "" },
                    Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
                )
            }
            // Shown only when something is being said: a turned-off filter over an untyped
            // search says nothing the chip does not already.
            if (searching || (filterType != null && filterActive)) {
                // With the filter on, `results` comes from the filtered index, so "12 of 900"
                // means twelve matches that fit, counted against every node type.
                val countText =
                    when {
                        // A search reports its raw matches only while the filter is off;
                        // otherwise the count is given against all node types.
                        searching && !filterActive -> stringResource(R.string.node_count, results.size)
                        searching -> stringResource(R.string.node_count_of, results.size, allTypes.size)
                        else -> stringResource(R.string.node_count_of, filteredTypes.size, allTypes.size)
                    }
                SearchCountLine(countText, Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp))
            }

            // This list is empty when a search matches nothing or when the offered set has no
            // folders.
            if (rows.isEmpty()) {
                SearchEmptyState(
                    title =
                        if (searching) {
                            stringResource(R.string.node_browser_no_match, query.trim())
                        } else {
                            stringResource(R.string.node_browser_no_results)
                        },
                    body =
                        if (filterActive && filterType != null) {
                            stringResource(R.string.node_none_body)
                        } else {
                            null
                        },
                    actionLabel =
                        if (filterActive && filterType != null) {
                            stringResource(R.string.node_search_all)
                        } else {
                            null
                        },
                    actionIcon = Icons.Rounded.FilterAltOff,
                    onAction = { filterActive = false },
                )
            } else {
                Box(Modifier.weight(1f)) {
                    // Keyed on both views, so switching between them rebuilds the list
                    // instead of diffing two different shapes.
                    key(listView, searching) {
                        NoOverscrollContainer(Modifier.fillMaxSize()) {
                            LazyColumn(
                                state = listState,
                                contentPadding =
                                    PaddingValues(
                                        start = 16.dp,
                                        top = LIST_TOP_PADDING,
                                        end = 16.dp,
                                        bottom = 16.dp,
                                    ),
                            ) {
                                items(rows.size, key = { rows[it].key }) { i ->
                                    when (val row = rows[i]) {
                                        is BrowserRow.Section -> {
                                            Text(
                                                row.label,
                                                modifier = Modifier.padding(vertical = 8.dp).semantics { heading() },
                                                style = MaterialTheme.typography.labelLarge,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                fontWeight = FontWeight.Bold,
                                            )
                                        }

                                        is BrowserRow.Folder -> {
                                            FolderRow(row.folder, row.depth, row.open, shapes = groupShapes(row.index, row.count)) {
                                                // Only an opening scrolls. A closing leaves the list
                                                // where it is.
                                                open = NodeBrowserTree.toggle(open, row.folder)
                                                if (row.folder.key in open) pendingScroll = row.folder.key
                                            }
                                            // Gap between segmented rows.
                                            Spacer(Modifier.height(2.dp))
                                        }

                                        is BrowserRow.Node -> {
                                            NodeTypeRow(
                                                row.definition,
                                                row.depth,
                                                palette.slot(row.definition.primaryOutputType) ?: chip,
                                                shapes = groupShapes(row.index, row.count),
                                                highlight = if (searching) query.trim() else null,
                                            ) { choose(row.definition) }
                                            // Search results are drawn as one contiguous block,
                                            // without the per-row gap.
                                            if (!searching) Spacer(Modifier.height(2.dp))
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The pins are drawn over the top of the list, in the same Box, rather than
                    // above it, so the list's height does not jump as pins come and go.
                    if (sticky.isNotEmpty()) {
                        Column(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    // Opaque: a translucent tint lets the scrolling rows
                                    // show through the pins.
                                    .background(
                                        BottomSheetDefaults.ContainerColor,
                                    ).padding(horizontal = 16.dp),
                        ) {
                            // The pins are shaped as a group of their own, separate from the rows
                            // beneath them.
                            sticky.forEachIndexed { i, folder ->
                                FolderRow(
                                    folder.folder,
                                    folder.depth,
                                    open = true,
                                    shapes = groupShapes(i, sticky.size),
                                ) { open = NodeBrowserTree.close(open, folder.folder) }
                                Spacer(Modifier.height(2.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Whether [candidate] can connect to the offered output or input, using the same rules as the
 * canvas; true when neither is given.
 */
private fun fits(
    outputType: String?,
    outputOptions: List<String>?,
    fromSubgraph: Boolean,
    inputType: String?,
    inputList: InputDefinition?,
    candidate: NodeTypeDefinition,
): Boolean =
    when {
        // When both an output and an input type are given, the output type wins.
        outputType != null -> ConnectionValidator.inputsTaking(candidate, outputType, outputOptions, fromSubgraph).isNotEmpty()
        inputType != null -> ConnectionValidator.outputsFeeding(candidate, inputType, inputList).isNotEmpty()
        else -> true
    }

/** A row of the browser list: a section header, a folder, or a node type. */
private sealed interface BrowserRow {
    val key: String

    data class Section(
        val label: String,
    ) : BrowserRow {
        override val key: String get() = "section_$label"
    }

    data class Folder(
        val folder: NodeBrowserTree.Folder,
        val depth: Int,
        val open: Boolean,
        val index: Int,
        val count: Int,
    ) : BrowserRow {
        override val key: String get() = "folder_${folder.key}"
    }

    data class Node(
        val definition: NodeTypeDefinition,
        val depth: Int,
        val index: Int,
        val count: Int,
        val group: String,
    ) : BrowserRow {
        override val key: String get() = "node_$group/${definition.classType}"
    }
}

private fun addFolder(
    rows: MutableList<BrowserRow>,
    open: List<String>,
    folder: NodeBrowserTree.Folder,
    depth: Int,
) {
    val isOpen = folder.key in open
    // index and count are patched once the folder knows what its group contains, which is
    // not while its children are still being emitted into the same list.
    rows += BrowserRow.Folder(folder, depth, isOpen, 0, 0)
    // A closed folder contributes only its own row.
    if (!isOpen) return
    // Subfolders come before the folder's own nodes, one indent step deeper.
    folder.folders.forEach { child -> addFolder(rows, open, child, depth + 1) }
    folder.nodes.forEach { node ->
        rows += BrowserRow.Node(node, depth + 1, 0, 0, folder.key)
    }
}

/**
 * The tree/list switch: two connected toggle buttons acting as a single choice.
 */
@Composable
private fun ViewSwitch(
    listView: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val viewLabel = stringResource(R.string.content_description_node_view)
    Row(
        modifier =
            Modifier
                .selectableGroup()
                .semantics { contentDescription = viewLabel },
        horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween),
        verticalAlignment = Alignment.Top,
    ) {
        listOf(
            false to R.string.node_view_tree,
            true to R.string.node_view_list,
        ).forEachIndexed { i, (value, labelId) ->
            val selected = listView == value
            ToggleButton(
                checked = selected,
                onCheckedChange = { if (it) onChange(value) },
                modifier = Modifier.heightIn(40.dp).semantics { role = Role.RadioButton },
                shapes = if (i == 0) ButtonGroupDefaults.connectedLeadingButtonShapes() else ButtonGroupDefaults.connectedTrailingButtonShapes(),
            ) {
                Text(stringResource(labelId), maxLines = 1)
            }
        }
    }
}

/**
 * A folder row: its icon indented by depth, its label, and the node count beside an expand
 * chevron.
 */
@Composable
private fun FolderRow(
    folder: NodeBrowserTree.Folder,
    depth: Int,
    open: Boolean,
    shapes: ListItemShapes,
    onClick: () -> Unit,
) {
    val label =
        when (folder.kind) {
            // API and OTHER folders get localised names. Every other kind shows its own name.
            NodeBrowserTree.Kind.API -> stringResource(R.string.node_folder_api)
            NodeBrowserTree.Kind.OTHER -> stringResource(R.string.node_folder_other)
            else -> folder.name
        }
    val icon =
        when {
            // Pack and API folders keep their icon whether open or closed. Only plain folders
            // switch to the open icon.
            folder.kind == NodeBrowserTree.Kind.PACK -> Icons.Rounded.Extension
            folder.kind == NodeBrowserTree.Kind.API -> Icons.Rounded.Cloud
            open -> Icons.Rounded.FolderOpen
            else -> Icons.Rounded.Folder
        }
    // Open folders are tinted.
    SegmentedListItem(
        onClick = onClick,
        shapes = shapes,
        leadingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The indent grows by TREE_INDENT for each level. Top-level rows have none.
                if (depth > 0) Spacer(Modifier.width(TREE_INDENT * depth))
                Icon(icon, null, Modifier.size(24.dp), MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    folder.count.toString(),
                    modifier = Modifier.padding(end = 8.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Icon(
                    if (open) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                    null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        verticalAlignment = Alignment.CenterVertically,
        colors =
            ListItemDefaults.segmentedColors(
                containerColor = if (open) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainer,
            ),
    ) { Text(label) }
}

/** A node type row: colour swatch, name with the search match, category, socket counts and marks. */
@Composable
private fun NodeTypeRow(
    definition: NodeTypeDefinition,
    depth: Int,
    /** Colour of the square in front of the name. */
    swatch: Color,
    shapes: ListItemShapes,
    highlight: String?,
    onClick: () -> Unit,
) {
    val name = NodeBrowserTree.displayNameOf(definition)
    val deprecatedMark = stringResource(R.string.node_mark_deprecated)
    val experimentalMark = stringResource(R.string.node_mark_experimental)
    val flags =
        buildAnnotatedString {
            append(
                if (definition.category.isEmpty()) {
                    stringResource(R.string.node_row_io, definition.inputs.size, definition.outputs.size)
                } else {
                    stringResource(R.string.node_row_supporting, definition.category, definition.inputs.size, definition.outputs.size)
                },
            )
            // Deprecated and experimental marks, set in italics.
            val tags =
                listOfNotNull(
                    deprecatedMark.takeIf { definition.deprecated },
                    experimentalMark.takeIf { definition.experimental },
                )
            if (tags.isNotEmpty()) {
                append(" – ")
                // The marks are joined with ", " after a dash, as in "– deprecated, experimental".
                withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(tags.joinToString()) }
            }
        }
    // Spoken as one thought, so TalkBack does not stop at the name and then restart on the
    // description.
    val description = definition.description
    SegmentedListItem(
        onClick = onClick,
        shapes = shapes,
        modifier =
            Modifier.semantics {
                // Without a description, the row's own text is read as usual.
                if (!description.isNullOrBlank()) contentDescription = "$name, $description"
            },
        // Custom nodes carry a marker in the trailing slot.
        trailingContent =
            if (definition.isCustom) {
                {
                    @OptIn(ExperimentalMaterial3Api::class)
                    TooltipBox(
                        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Start),
                        tooltip = { PlainTooltip { Text(stringResource(R.string.content_description_custom_node)) } },
                        state = rememberTooltipState(),
                    ) {
                        Icon(
                            Icons.Outlined.Extension,
                            contentDescription = stringResource(R.string.content_description_custom_node),
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            } else {
                null
            },
        leadingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (depth > 0) Spacer(Modifier.width(TREE_INDENT * depth))
                Box(Modifier.size(24.dp).clip(RoundedCornerShape(6.dp)).background(swatch))
            }
        },
        supportingContent = {
            Column {
                Text(flags)
                // The class type, shown beneath when the display name differs from it.
                if (name != definition.classType) {
                    Text(definition.classType, style = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace))
                }
            }
        },
        verticalAlignment = Alignment.CenterVertically,
        colors = ListItemDefaults.segmentedColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) { Text(highlighted(name, highlight)) }
}
