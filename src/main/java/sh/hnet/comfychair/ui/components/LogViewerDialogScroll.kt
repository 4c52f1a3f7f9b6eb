/*
 * Turns auto-follow back on and moves the lazy list straight to its last index, with no animation.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import sh.hnet.comfychair.util.LogEntry

/**
 * Re-enables following and jumps to the newest log entry.
 */
internal suspend fun scrollToLatest(
    listState: LazyListState,
    entries: SnapshotStateList<LogEntry>,
    isFollowing: MutableState<Boolean>
) {
    isFollowing.value = true
    // The guard avoids scrolling to index -1 on an empty list, while following is still switched
    // on.
    if (entries.isNotEmpty()) listState.scrollToItem(entries.size - 1)
}
