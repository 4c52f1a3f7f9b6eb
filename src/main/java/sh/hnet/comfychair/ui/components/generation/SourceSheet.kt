/*
 * Shows a modal bottom sheet for picking a source image or video, either from the device through
 * the system content picker or from the connected server's input files. SourceSheet draws nothing
 * until its SourcePickerState is open. Once open, it loads the server listing in a coroutine into
 * a local Listing state, and the grid's header, loading, offline, empty or file rows follow that
 * state. Both kinds of choice first hide the sheet and close the state, and only then hand the
 * result out. Server thumbnails and video durations are looked up under one key built by
 * serverInputKey.
 */
package sh.hnet.comfychair.ui.components.generation

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BrokenImage
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import sh.hnet.comfychair.R
import sh.hnet.comfychair.cache.MediaCache
import sh.hnet.comfychair.cache.MediaCacheKey
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.storage.ServerStorage
import sh.hnet.comfychair.ui.components.DurationBadge
import sh.hnet.comfychair.ui.components.rememberLazyBitmap
import sh.hnet.comfychair.util.AppError
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.util.ServerInputs

/**
 * Shared by the tile clips and the selection border, so the border follows the same rounded
 * corners the content is clipped to.
 */
private val TileShape = RoundedCornerShape(12.dp)

/**
 * Bottom sheet for choosing a source: a "From device" tile that opens the system
 * picker, followed by the connected server's `input` files as a grid of thumbnail
 * tiles. The header names the connected server. Selecting a server tile passes the
 * file's name to [onServer]; a device pick is passed to [onDevice].
 */
@Composable
fun SourceSheet(
    state: SourcePickerState,
    video: Boolean,
    current: String?,
    onDevice: (Uri) -> Unit,
    onServer: (String) -> Unit
) {
    // Registered before the open check: the sheet closes before the picker result arrives.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onDevice(uri)
    }
    // Everything remembered below this return is dropped while the sheet is closed, so each
    // opening starts again with a Loading listing and a fresh server-name lookup.
    if (!state.isOpen) return

    val context = LocalContext.current
    val sheetState = rememberBottomSheetState(SheetValue.Hidden)
    val scope = rememberCoroutineScope()
    // Computed once per opening because remember has no keys. It is null when no server is current
    // or storage returns no entry for that id.
    val serverName = remember {
        ConnectionManager.currentServerId?.let { ServerStorage(context).getServer(it)?.name }
    }
    val listing = remember { mutableStateOf<Listing>(Listing.Loading) }
    // Resolved here in composition because stringResource is composable and cannot be called
    // inside the LaunchedEffect coroutine below.
    val failedMessage = stringResource(R.string.source_load_failed)

    // Keyed on Unit, so the listing is requested once per opening. A missing client or offline
    // mode skips ServerInputs.list entirely and yields Offline.
    LaunchedEffect(Unit) {
        val client = ConnectionManager.clientOrNull
        listing.value = when {
            client == null || AppSettings.isOfflineMode(context) -> Listing.Offline
            else -> when (val result = ServerInputs.list(client, video)) {
                is ServerInputs.ListResult.Ok -> Listing.Files(result.files)
                // Reported on error surface; the sheet degrades to the device pick.
                is ServerInputs.ListResult.Failed -> {
                    AppErrors.report(AppError(failedMessage, result.details))
                    // Failed adds no grid items, so the sheet then shows only the header and the
                    // device tile.
                    Listing.Failed
                }
            }
        }
    }

    /** Hides the sheet, then runs [onDone] once the hide animation settles. */
    fun dismiss(onDone: () -> Unit = {}) {
        // invokeOnCompletion fires whether hide finishes or its job is cancelled, so the state is
        // closed either way. onDone always runs after close.
        scope.launch { sheetState.hide() }.invokeOnCompletion {
            state.close()
            onDone()
        }
    }

    // A swipe or scrim tap hides the sheet on its own, so this callback only has to close the
    // state.
    ModalBottomSheet(
        onDismissRequest = { state.close() },
        sheetState = sheetState
    ) {
        // Three fixed columns. Rows that fill the width use GridItemSpan(maxLineSpan), while the
        // device tile and each file tile take one cell, so the first tile row holds the device
        // tile plus up to two files.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.navigationBarsPadding(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                SourceSheetHeader(video, serverName, listing.value)
            }
            item {
                FromDeviceTile {
                    // The MIME pattern limits GetContent to videos or images, and the launch waits
                    // until the sheet has finished hiding.
                    dismiss { pickLauncher.launch(if (video) "video/*" else "image/*") }
                }
            }
            when (val shown = listing.value) {
                // Visible only until the LaunchedEffect above replaces Loading with a result.
                Listing.Loading -> item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                        LoadingIndicator()
                    }
                }
                Listing.Offline -> item(span = { GridItemSpan(maxLineSpan) }) { OfflineNote() }
                Listing.Failed -> Unit
                is Listing.Files -> if (shown.files.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            text = stringResource(if (video) R.string.source_empty_videos else R.string.source_empty_images),
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // Lazy grid keys must be unique, so each name is expected to appear once in
                    // the listing. A null current marks no tile as selected.
                    items(shown.files, key = { it.name }) { file ->
                        ServerFileTile(
                            file = file,
                            video = video,
                            selected = current == file.name
                        ) {
                            // The listed name is passed on whole, not the subfolder and filename
                            // that serverInputKey derives from it.
                            dismiss { onServer(file.name) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Remembered without keys, so the same state object survives recomposition for as long as the
 * caller stays in composition.
 */
@Composable
fun rememberSourcePickerState(): SourcePickerState = remember { SourcePickerState() }

@Composable
private fun SourceSheetHeader(video: Boolean, serverName: String?, listing: Listing) {
    // Names the listed server, followed by its file count or an offline note.
    val files = (listing as? Listing.Files)?.files
    // Null for every listing except Files, so a count appears only once files have loaded,
    // including an empty listing. The size serves as both the plural quantity and the format
    // argument, so 3 files selects the plural form for 3 and formats 3 into it.
    val count = files?.size?.let {
        pluralStringResource(
            if (video) R.plurals.source_count_videos else R.plurals.source_count_images,
            it,
            it
        )
    }
    val offlineLabel = stringResource(R.string.source_offline)
    Column(Modifier.padding(start = 4.dp, end = 4.dp, bottom = 12.dp)) {
        Text(
            text = stringResource(if (video) R.string.source_sheet_title_video else R.string.source_sheet_title_image),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.semantics { heading() }
        )
        // Without a server name the header is the title alone, even when offline.
        if (serverName != null) {
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(serverName) }
                    when {
                        // Offline appends a dash and the italic offline label, a Files listing
                        // appends its count in parentheses, and Loading or Failed leave the bold
                        // name on its own.
                        listing == Listing.Offline -> append(" – ")
                            .also { withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(offlineLabel) } }
                        count != null -> append(" ($count)")
                    }
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/** The pinned first tile: opens the device picker and is visually distinct from the file grid. */
@Composable
private fun FromDeviceTile(onClick: () -> Unit) {
    // Square and clipped like the file tiles so it fits the grid, but it uses secondaryContainer
    // colors. The icon has no description because the label text names the action.
    Column(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(TileShape)
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            imageVector = Icons.Rounded.Upload,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSecondaryContainer,
            modifier = Modifier.size(28.dp)
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.source_from_device),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            textAlign = TextAlign.Center
        )
    }
}

/** Square thumbnail tile for one `input` file; tap selects it. */
@Composable
private fun ServerFileTile(file: ServerInputs.File, video: Boolean, selected: Boolean, onClick: () -> Unit) {
    // The same key addresses both the thumbnail load and the duration lookup below, so both refer
    // to one cache entry.
    val key = serverInputKey(file.name)
    val (bmp, loading) = rememberLazyBitmap(key, video, file.subfolder, "input")
    // Convert once per loaded bitmap.
    val image = remember(bmp) { bmp?.asImageBitmap() }
    // mergeDescendants folds the image or icon description into the selectable node, so the file
    // name is announced together with its selected state.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(TileShape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .selectable(selected = selected, role = Role.Image, onClick = onClick)
            .semantics(mergeDescendants = true) {},
        contentAlignment = Alignment.Center
    ) {
        // While the load is still running and no bitmap exists, neither branch draws, leaving only
        // the tile background.
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = file.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        } else if (!loading) {
            Icon(
                imageVector = Icons.Rounded.BrokenImage,
                contentDescription = file.name,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The duration badge only overlays a frame that actually painted; videos that
        // failed or are still loading show the bare broken/loading tile.
        if (video && bmp != null) {
            // No badge is drawn when the cache has no duration for this key.
            MediaCache.getVideoDurationMs(key)?.let { durationMs ->
                DurationBadge(durationMs, Modifier.align(Alignment.BottomEnd).padding(6.dp))
            }
        }
        // Drawn after the image so the border and the check mark sit on top of it.
        if (selected) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .border(BorderStroke(3.dp, MaterialTheme.colorScheme.primary), TileShape)
            )
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(24.dp)
                    .background(MaterialTheme.colorScheme.primary, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Has no description because the selected state is already exposed through the
                // selectable modifier.
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onPrimary,
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    }
}

/** Shown when there is no server connection or the app is in offline mode. */
@Composable
private fun OfflineNote() {
    // Fills a full grid row. The icon is decorative, and the two texts carry the message.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Rounded.CloudOff,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(32.dp)
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.source_offline_title),
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.source_offline_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Picker-thumbnail cache key for a server `input` file. Includes the `subfolder` so a
 * file with the same name in another subfolder can't collide.
 */
fun serverInputKey(name: String): MediaCacheKey {
    // ServerInputs.File derives the subfolder and filename from the listed name. The subfolder
    // goes into the key's first argument and the bare filename into the second, so the tile and
    // any other caller of this function reach the same entry.
    val file = ServerInputs.File(name)
    return MediaCacheKey("input:${file.subfolder}", file.filename)
}
