/*
 * Shows the workflows stored on the currently connected server and lets the user import one into
 * the local library. ServerImportViewModel supplies the listing, search query, refresh flag and
 * the path being downloaded, and the screen picks one of four panels from the listing's state.
 * Tapping a row asks that view model to download the workflow. The JSON it returns goes to the
 * shared WorkflowManagementViewModel's beginImport, and WorkflowImportHost then drives the review.
 * Rows whose names match non-built-in library workflows are marked as imported, and a failed
 * listing can open an error details dialog held in local state.
 */
package sh.hnet.comfychair.ui.screens

import android.content.Context
import android.text.format.DateUtils
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.FolderOff
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MediumFlexibleTopAppBar
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.pluralStringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Calendar
import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.connection.ServerWorkflow
import sh.hnet.comfychair.storage.ServerStorage
import sh.hnet.comfychair.ui.components.ErrorDetailsDialog
import sh.hnet.comfychair.ui.components.settings.groupShapes
import sh.hnet.comfychair.ui.components.shared.NoOverscrollContainer
import sh.hnet.comfychair.ui.components.shared.SearchCountLine
import sh.hnet.comfychair.ui.components.shared.SearchEmptyState
import sh.hnet.comfychair.ui.components.shared.SearchField
import sh.hnet.comfychair.ui.components.shared.TooltipIconButton
import sh.hnet.comfychair.ui.components.shared.highlighted
import sh.hnet.comfychair.ui.components.workflow.WorkflowImportHost
import sh.hnet.comfychair.util.AppError
import sh.hnet.comfychair.viewmodel.ServerImportViewModel
import sh.hnet.comfychair.viewmodel.ServerListing
import sh.hnet.comfychair.viewmodel.WorkflowManagementViewModel

/**
 * Joins the server name and workflow path into the import origin label; for server "Home" and path
 * "a/b.json" the origin is "Home – a/b.json", and an empty part is dropped so no dangling
 * separator appears.
 */
private const val SEPARATOR = " – "

/**
 * Browse and import workflows from the connected server. Each row downloads
 * its workflow and hands it to the shared import review flow. The app bar's
 * subtitle is the server name; loading, failure, multi-user and empty
 * listings each get their own state.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ServerImportScreen(
    viewModel: WorkflowManagementViewModel,
    onNavigateBack: () -> Unit,
    onOpenDetails: (String) -> Unit,
) {
    // Used for the server lookup, every load and download call, file selection and date
    // formatting.
    val context = LocalContext.current
    // Obtained through viewModel(), so the listing, query and download state live in the nearest
    // ViewModelStoreOwner rather than in composition; it is separate from the shared import view
    // model passed in.
    val importVm: ServerImportViewModel = viewModel()
    val state by importVm.uiState.collectAsState()

    // Name of the server being listed, read once.
    val serverName = remember {
        // When no stored server has the current server id, this yields an empty string, which
        // hides the subtitle and leaves only the path in the origin label.
        ServerStorage(context)
            .getServers()
            .firstOrNull { it.id == ConnectionManager.currentServerId }
            ?.name.orEmpty()
    }

    // Non-built-in workflows already in the library, keyed by trimmed
    // lowercased name, so rows already imported can be marked. Recomputed
    // whenever the library changes.
    val workflowsVersion by WorkflowManager.workflowsVersion.collectAsState()
    // workflowsVersion is the remember key, so a library change rebuilds the set; built-ins are
    // excluded, so a built-in of the same name never marks a server row, while "Upscale " on the
    // server matches "upscale" in the library.
    val workflowNames = remember(workflowsVersion) {
        WorkflowManager.getAllWorkflows()
            .filter { !it.isBuiltIn }
            .map { it.name.trim().lowercase() }
            .toSet()
    }

    // Set only by the Details button of a failed listing and cleared when the dialog is dismissed;
    // non-null means the dialog is showing.
    var importError by remember { mutableStateOf<AppError?>(null) }

    // Back cancels a running download.
    BackHandler(enabled = state.downloadingPath != null) { importVm.cancelDownload() }

    // Shared review flow for downloaded workflows.
    WorkflowImportHost(viewModel) { onOpenDetails(it) }

    // Manual file route offered by the multi-user guidance.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.onFileSelected(context, uri)
    }

    // The app bar collapses as the list scrolls and expands again only at the top; it is wired
    // only to the list's nested scroll, so the state panels never collapse it.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()

    Column(modifier = Modifier.fillMaxSize()) {
        // Zero window insets mean the bar adds no system-bar padding of its own.
        MediumFlexibleTopAppBar(
            title = { Text(stringResource(R.string.title_server_import)) },
            subtitle = if (serverName.isNotEmpty()) {
                { Text(serverName) }
            } else {
                // A null subtitle slot lets the bar lay out with the title alone.
                null
            },
            navigationIcon = {
                TooltipIconButton(
                    Icons.AutoMirrored.Rounded.ArrowBack,
                    stringResource(R.string.content_description_back),
                    onNavigateBack,
                )
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            scrollBehavior = scrollBehavior,
        )

        // Binding the listing to a val lets the Failed and Loaded branches read their details and
        // workflows through a smart cast.
        when (val listing = state.listing) {
            ServerListing.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Shown until the first listing result arrives.
                LoadingIndicator()
            }
            // A multi-user server gets guidance instead of a list, with the local file picker as
            // the way to import.
            ServerListing.MultiUser -> StatePanel(
                icon = Icons.Rounded.Group,
                title = stringResource(R.string.title_server_import_multiuser),
                body = stringResource(R.string.desc_server_import_multiuser),
            ) {
                // The picker is limited to the application/json MIME type; its callback ignores a
                // null uri, which a cancelled pick returns, and otherwise hands the uri to
                // onFileSelected.
                FilledTonalButton(onClick = {
                    filePicker.launch(
                        "application/json"
                    )
                }) {
                    ButtonIcon(Icons.Rounded.FolderOpen)
                    Text(stringResource(R.string.button_import_from_file))
                }
            }
            is ServerListing.Failed -> {
                // Resolved here because stringResource is composable and cannot run inside the
                // click lambda; the same text becomes the dialog message.
                val failedTitle = stringResource(R.string.title_server_import_failed)
                StatePanel(
                    icon = Icons.Rounded.CloudOff,
                    title = failedTitle,
                    body = stringResource(R.string.desc_server_import_failed),
                ) {
                    // Retry reruns the same load that produced the failure.
                    FilledTonalButton(onClick = { importVm.load(context) }) {
                        ButtonIcon(Icons.Rounded.Refresh)
                        Text(stringResource(R.string.button_retry))
                    }
                    // listOfNotNull turns a missing details value into an empty list, so the
                    // dialog opens even when the failure carries no details.
                    TextButton(onClick = {
                        importError = AppError(
                            message = failedTitle,
                            details = listOfNotNull(listing.details),
                        )
                    }) {
                        ButtonIcon(Icons.Rounded.Info)
                        Text(stringResource(R.string.button_details))
                    }
                }
            }
            // An empty server listing, not an error.
            is ServerListing.Loaded -> if (listing.workflows.isEmpty()) {
                // Reached only when the server answered with zero workflows; a search that matches
                // nothing is handled inside the list instead.
                StatePanel(
                    icon = Icons.Rounded.FolderOff,
                    title = stringResource(R.string.title_server_import_empty),
                    body = stringResource(R.string.desc_server_import_empty),
                ) {
                    // Same load call as retry; only the label differs.
                    FilledTonalButton(onClick = { importVm.load(context) }) {
                        ButtonIcon(Icons.Rounded.Refresh)
                        Text(stringResource(R.string.button_refresh))
                    }
                }
            } else WorkflowList(
                workflows = listing.workflows,
                query = state.query,
                onQueryChange = importVm::onQueryChange,
                refreshing = state.refreshing,
                onRefresh = { importVm.load(context) },
                downloadingPath = state.downloadingPath,
                ownNames = workflowNames,
                modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
                onOpen = { workflow ->
                    importVm.download(context, workflow) { json ->
                        val origin = listOf(serverName, workflow.path)
                            .filter { it.isNotEmpty() }
                            .joinToString(SEPARATOR)
                        // Runs when the download callback delivers the JSON; WorkflowImportHost
                        // renders the review that follows and forwards its result id to
                        // onOpenDetails.
                        viewModel.beginImport(json, origin, workflow.name)
                    }
                },
            )
        }
    }

    // The dismiss callback clears the state, which removes the dialog on the next recomposition.
    importError?.let { err -> ErrorDetailsDialog(err, { importError = null }) }
}

/**
 * The server's workflows: a search field (for longer lists) above a
 * pull-to-refresh list with one segmented row per workflow.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun WorkflowList(
    workflows: List<ServerWorkflow>,
    query: String,
    onQueryChange: (String) -> Unit,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    downloadingPath: String?,
    ownNames: Set<String>,
    modifier: Modifier,
    onOpen: (ServerWorkflow) -> Unit,
) {
    // The search field shows only for lists of eight or more.
    val searchable = workflows.size >= ServerImportViewModel.SEARCH_FROM
    // The filter applies only to searchable lists, so a short list ignores any query left in
    // state; matching rules live in ServerImportViewModel.matches.
    val shown = if (searchable) {
        workflows.filter { ServerImportViewModel.matches(it, query) }
    } else {
        workflows
    }
    // A whitespace-only query does not count as searching, so it shows no count line and
    // highlights nothing.
    val searching = searchable && query.isNotBlank()

    // The field is seeded from the query and pushes its changes back up.
    val fieldState = rememberTextFieldState(initialText = query)
    // The collector below runs for the life of the field, so it reads the latest callback through
    // this state rather than capturing the first one.
    val latestOnQueryChange by rememberUpdatedState(onQueryChange)
    // Keyed on fieldState, so it starts once; snapshotFlow emits the current text first and then
    // every edit, and after the seed text, changes flow only from the field up to the view model.
    LaunchedEffect(fieldState) {
        snapshotFlow { fieldState.text.toString() }.collect { latestOnQueryChange(it) }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        if (searchable) {
            // The hint uses the total count, not the filtered count, for both plural selection and
            // the number shown.
            SearchField(
                fieldState,
                pluralStringResource(
                    R.plurals.hint_server_import_search,
                    workflows.size,
                    workflows.size,
                ),
                Modifier.padding(horizontal = 16.dp),
            )
            // Exact count while searching.
            if (searching) {
                // The polite live region makes screen readers announce the new count as results
                // change, e.g. "3 of 12".
                SearchCountLine(
                    stringResource(
                        R.string.label_server_import_count_of,
                        shown.size,
                        workflows.size,
                    ),
                    Modifier
                        .padding(start = 16.dp, top = 8.dp, end = 16.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
        }
    // Pulling calls onRefresh, and the indicator stays up while the view model reports refreshing.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        // No overscroll stretch under the fixed search field.
        NoOverscrollContainer(Modifier.fillMaxSize()) {
        // The caller's modifier carries the app bar's nested scroll connection, so scrolling this
        // list is what collapses the bar.
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp,
                // gap below the search field
                top = if (searchable) 12.dp else 0.dp,
                end = 16.dp,
                bottom = 16.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Since Loaded with no workflows is handled upstream and a short list is never
            // filtered, this case arises only when a search excludes every workflow.
            if (shown.isEmpty()) item(key = "none") {
                SearchEmptyState(
                    stringResource(R.string.msg_server_import_no_match, query.trim()),
                )
            }
            // Keys are workflow paths, so rows keep their identity while filtering; LazyColumn
            // rejects duplicate keys, so paths must be unique. Index and count refer to the
            // filtered list, so the first and last visible rows get the end shapes.
            itemsIndexed(shown, key = { _, workflow -> workflow.path }) { index, wf ->
                ServerWorkflowRow(
                    workflow = wf,
                    index = index,
                    count = shown.size,
                    downloading = downloadingPath == wf.path,
                    imported = ownNames.contains(wf.name.trim().lowercase()),
                    highlight = if (searching) query else "",
                    onOpen = { onOpen(wf) },
                )
            }
            // Room for the navigation bar at the end of the list.
            item(key = "insets") { Spacer(Modifier.navigationBarsPadding()) }
        }
        }
    }
    }
}

/**
 * One segmented row for a server workflow: the name, a line of folder, date
 * and (past the size cap) size, and a trailing downloading or imported mark.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
internal fun ServerWorkflowRow(
    workflow: ServerWorkflow,
    index: Int,
    count: Int,
    downloading: Boolean,
    imported: Boolean,
    highlight: String,
    onOpen: () -> Unit,
) {
    // Needed by the date and file-size formatters.
    val context = LocalContext.current
    // Folder first, then date, then the size note for oversized workflows.
    val extras = buildList {
        // An empty folder is left out instead of leaving an empty entry before the comma.
        if (workflow.folder.isNotEmpty()) {
            add(workflow.folder)
        }
        // A zero or negative time is treated as unknown and left out of the line; the server gives seconds.
        if (workflow.modified > 0) add(formatModified(context, workflow.modified * 1000))
        // The size is shown only for rows that cannot be opened, formatted in the device locale's
        // short file-size form.
        if (workflow.isTooLarge) {
            add(
                stringResource(
                    R.string.label_server_workflow_too_large,
                    Formatter.formatShortFileSize(context, workflow.size),
                ),
            )
        }
    }.joinToString(", ")
    // Read here because the semantics block is not composable.
    val downloadingDescription = stringResource(R.string.content_description_downloading)
    // groupShapes(index, count) picks the row's shape from its position, so adjacent rows read as
    // one segmented group.
    SegmentedListItem(
        onClick = onOpen,
        // A workflow past the size cap is shown but not openable.
        enabled = !workflow.isTooLarge,
        shapes = groupShapes(index, count),
        colors = ListItemDefaults.segmentedColors(MaterialTheme.colorScheme.surfaceContainer),
        modifier = Modifier.semantics {
            // The state description is set only while this row's path is downloading, so no state
            // is announced otherwise.
            if (downloading) stateDescription = downloadingDescription
        },
        leadingContent = { Icon(Icons.Rounded.Description, contentDescription = null) },
        verticalAlignment = Alignment.CenterVertically,
        content = {
            Text(highlighted(workflow.name, highlight))
        },
        supportingContent = if (extras.isNotEmpty()) {
            {
                // Holds the comma-joined folder, date and size notes, e.g. "tools, 3 days ago".
                Text(extras)
            }
        } else {
            null
        },
        trailingContent = when {
            // Downloading is checked first, so an already imported row being downloaded again
            // shows the spinner, not the check mark.
            downloading -> {
                {
                    LoadingIndicator(
                        modifier = Modifier.size(24.dp),
                    )
                }
            }

            // The outer braces are the when branch; the inner lambda is the composable slot value
            // the row expects.
            imported ->
                {
                    {
                        Icon(
                            Icons.Rounded.CheckCircle,
                            contentDescription = stringResource(R.string.label_server_workflow_imported),
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(24.dp),
                        )
                    }
                }

            else -> null
        },
    )
}

/** Leading decorative glyph on the server-import state buttons. */
@Composable
internal fun ButtonIcon(icon: ImageVector) {
    // ButtonDefaults sizes the icon and the gap after it, so the icon and label line up as in a
    // standard icon button; the label already names the action, so the icon has no description.
    Icon(icon, contentDescription = null, modifier = Modifier.size(ButtonDefaults.IconSize))
    Spacer(Modifier.width(ButtonDefaults.IconSpacing))
}

/**
 * Date line for a workflow's modified time: within the last week a relative
 * time ("3 days ago"); older, an abbreviated date, without the year inside
 * the current year.
 */
private fun formatModified(context: Context, millis: Long): String {
    val now = System.currentTimeMillis()
    // A timestamp in the future gives a negative age, which falls through to the absolute date
    // format.
    val age = now - millis
    // Ages from zero up to but not including one week get relative text at minute resolution, so
    // seconds are never shown.
    if (age in 0..<WEEK_MILLIS) {
        return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.MINUTE_IN_MILLIS)
            .toString()
    }
    // Each call builds a Calendar in the default time zone, so the year is the local calendar
    // year.
    fun year(t: Long) = Calendar.getInstance().apply { timeInMillis = t }.get(Calendar.YEAR)
    // A file dated in an earlier year than now shows its year, while one from this year shows only
    // month and day.
    val sameYear = year(millis) == year(now)
    val flags = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH or
        if (sameYear) {
            DateUtils.FORMAT_NO_YEAR
        } else {
            DateUtils.FORMAT_SHOW_YEAR
        }
    // The flags always include an abbreviated month with the date and either include or suppress
    // the year.
    return DateUtils.formatDateTime(context, millis, flags)
}

/**
 * One week, 604,800,000 milliseconds.
 */
private const val WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000

/**
 * Centred empty / failed / guidance state — an icon in a surface-container tile,
 * a title, prose, and a row of action buttons.
 */
@Composable
private fun StatePanel(
    icon: ImageVector,
    title: String,
    body: String,
    buttons: @Composable () -> Unit,
) {
    // The 80dp bottom padding lifts the centred content above the true centre of the space.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 32.dp, end = 32.dp, bottom = 80.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 72dp rounded tile behind a 32dp icon; the icon is decorative because the title states
        // the situation.
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(MaterialTheme.colorScheme.surfaceContainer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(16.dp))
        // Marked as a heading so accessibility services can jump to it.
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.height(8.dp))
        Text(
            body,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        // Buttons wrap onto a new centred line when they do not fit side by side, e.g. Retry and
        // Details on a narrow screen.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        ) { buttons() }
    }
}
