/*
 * Shows the debug log full-screen, reading its entries from DebugLogger. A single follow flag ties
 * the parts together: an effect scrolls to the last entry whenever the entry count or the flag
 * changes, a drag collector clears the flag, and the Follow chip toggles it. Rows are supplied by
 * key, content-type and content helpers built from the entries list. LogEntryItem formats a single
 * entry as one monospace line.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.SaveAlt
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.shared.TooltipIconButton
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.LogEntry

/**
 * Shows the debug log as it grows. While following, the list stays on the newest entry; a drag
 * stops following and the Follow chip resumes it. [onSave] exports the log.
 */
@Composable
fun LogViewerDialog(
    onDismiss: () -> Unit,
    onSave: () -> Unit,
) {
    val entries = DebugLogger.entries
    val listState = rememberLazyListState()
    val isFollowing = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // Keyed on the count and the flag, so it runs again on each new entry and whenever following
    // is switched back on. scrollToItem jumps to the entry without animating.
    LaunchedEffect(entries.size, isFollowing.value) {
        if (isFollowing.value && entries.isNotEmpty()) listState.scrollToItem(entries.size - 1)
    }
    // Watches the list's own interactions. Only the start of a user drag stops following, so the
    // effect's programmatic scrolling never turns following off.
    LaunchedEffect(listState) {
        listState.interactionSource.interactions.collect {
            if (it is DragInteraction.Start) isFollowing.value = false
        }
    }
    // Turning off the platform default width lets the dialog fill the screen, and
    // systemBarsPadding below keeps the content clear of the system bars.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().systemBarsPadding()) {
                TopAppBar(
                    title = { Text(stringResource(R.string.title_debug_log)) },
                    navigationIcon = {
                        TooltipIconButton(Icons.Rounded.Close, stringResource(R.string.content_description_close), onDismiss)
                    },
                    actions = {
                        FilterChip(
                            selected = isFollowing.value,
                            onClick = {
                                when {
                                    // Tapping the chip while following stops following.
                                    isFollowing.value -> isFollowing.value = false
                                    // With no entries there is nothing to scroll to, so the flag
                                    // is simply set. Otherwise the list state, the entries and the
                                    // flag are handed to scrollToLatest in a coroutine.
                                    entries.isEmpty() -> isFollowing.value = true
                                    else -> scope.launch { scrollToLatest(listState, entries, isFollowing) }
                                }
                            },
                            label = { Text(stringResource(R.string.debug_log_follow)) },
                        )
                        TooltipIconButton(Icons.Rounded.SaveAlt, stringResource(R.string.debug_log_save), onSave)
                    },
                )
                if (entries.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(stringResource(R.string.msg_debug_log_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                } else {
                    // One SelectionContainer around the whole list lets a selection span several
                    // log lines.
                    SelectionContainer {
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            // Each key joins the position and the entry's timestamp, so the entry
                            // at index 7 logged at time t has the key "7:t".
                            items(
                                count = entries.size,
                                key = LogViewerDialogItemKey({ index, entry -> "$index:${entry.timestamp}" }, entries),
                                contentType = LogViewerDialogItemContentType(entries),
                            ) { index -> LogViewerDialogItemContent(entries)(this, index) }
                        }
                    }
                }
            }
        }
    }
}

/** One log line: time, level letter, tag and message, errors and warnings in their colours. */
@Composable
fun LogEntryItem(entry: LogEntry) {
    // Each entry is one Text in the form "time L/tag: message", so a long message wraps inside its
    // own row.
    Text(
        text = "${entry.time} ${entry.level.letter}/${entry.tag}: ${entry.message}",
        modifier = Modifier.padding(vertical = 2.dp),
        color = when (entry.level) {
            // Only ERROR and WARN get their own colours; every other level uses onSurface.
            LogEntry.Level.ERROR -> MaterialTheme.colorScheme.error
            LogEntry.Level.WARN -> MaterialTheme.colorScheme.tertiary
            else -> MaterialTheme.colorScheme.onSurface
        },
        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
    )
}
