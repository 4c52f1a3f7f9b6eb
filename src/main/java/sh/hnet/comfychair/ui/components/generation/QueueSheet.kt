/*
 * Draws a modal bottom sheet that lists the server's generation queue, split into running and
 * waiting jobs and into jobs this client registered versus jobs from other clients. QueueSheet
 * collects the registry's queue state and the view model's generation state and live preview. It
 * asks the view model for a queue snapshot, keeps it in local state, and sorts each prompt id into
 * a section by whether the registry's own-job map contains it. Every row action (cancel, move to
 * front, remove, clear) goes through the view model, and its completion callback fetches a fresh
 * snapshot so the list keeps up with the server. Small helpers build row titles, leading icons and
 * the shared QueueRow container, so all sections look alike.
 */
package sh.hnet.comfychair.ui.components.generation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ClearAll
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.VerticalAlignTop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.queue.JobDescription
import sh.hnet.comfychair.queue.JobRegistry
import sh.hnet.comfychair.queue.QueueSnapshot
import sh.hnet.comfychair.ui.components.dialogs.ConfirmDialog
import sh.hnet.comfychair.ui.components.settings.SettingsActionButton
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.viewmodel.GenerationViewModel

/**
 * One shape shared by every QueueRow so that all rows have the same corner radius; being top
 * level, it is created once rather than on each recomposition.
 */
private val RowShape = RoundedCornerShape(16.dp)

// Maps a job's owner screen to its navigation label and icon.
internal fun ownerInfo(ownerId: String?): OwnerInfo? = when (ownerId) {
    "TEXT_TO_IMAGE" -> OwnerInfo(R.string.nav_text_to_image, R.drawable.text_to_image_24px)
    "IMAGE_TO_IMAGE" -> OwnerInfo(R.string.nav_image_to_image, R.drawable.image_to_image_24px)
    "TEXT_TO_VIDEO" -> OwnerInfo(R.string.nav_text_to_video, R.drawable.text_to_video_24px)
    "IMAGE_TO_VIDEO" -> OwnerInfo(R.string.nav_image_to_video, R.drawable.image_to_video_24px)
    "VIDEO_TO_VIDEO" -> OwnerInfo(R.string.nav_video_to_video, R.drawable.video_to_video_24px)
    else -> null
}

/**
 * Renders the sheet plus, outside the sheet content, the clear-queue confirmation; onDismiss is
 * passed straight to the sheet's dismiss request.
 */
@Composable
fun QueueSheet(
    generationViewModel: GenerationViewModel,
    onDismiss: () -> Unit,
) {
    // Captured here because the action callbacks run outside composition, where LocalContext
    // cannot be read, yet AppErrors needs a context.
    val context = LocalContext.current
    val resources = LocalResources.current

    // Supplies both the own-job map used for partitioning and the size and executing-job values
    // that key the refresh effect.
    val queueState by JobRegistry.queueState.collectAsState()
    // Own-job rows recompose as the generation state changes.
    val generationState by generationViewModel.generationState.collectAsState()
    // Live preview bitmap shown on the running row.
    val livePreview by generationViewModel.livePreview.collectAsState()
    // Latest server queue snapshot, split below into own and other jobs via the local registry.
    var snapshot by remember { mutableStateOf<QueueSnapshot?>(null) }
    // True while the clear confirmation dialog is open; both confirm and dismiss reset it.
    var pendingClear by remember { mutableStateOf(false) }

    // Writing the callback's value into snapshot triggers a recomposition that re-partitions every
    // section; it is a local function so the effect and each action callback can share it.
    fun refresh() {
        generationViewModel.fetchQueueSnapshot { snapshot = it }
    }

    // Reports a failed queue action, then refreshes the snapshot either way.
    fun reportFailure(success: Boolean) {
        // Only a failure raises an error report, but the refresh below runs in both cases so the
        // rows reflect the server's actual state after any attempt.
        if (!success) AppErrors.report(context, R.string.error_queue_action)
        refresh()
    }

    // The map is keyed by prompt id; membership in it is the only thing that separates "yours"
    // from "other" below.
    val yourJobs = queueState.ownJobs

    // Refresh on open and whenever the queue size, the executing job or the own jobs change.
    LaunchedEffect(queueState.totalQueueSize, queueState.executingPromptId, yourJobs.keys) {
        // Runs once on first composition; any change to the three keys cancels and relaunches the
        // effect, so new, finished or reordered work triggers a re-fetch.
        refresh()
    }

    // Copied to a local val because a delegated var cannot be smart-cast; the null checks below
    // then apply to snap.
    val snap = snapshot
    // The filters keep the server's order within each section; for example, running [a, b] with
    // only b registered gives yourRunning [b] and otherRunning [a]. A null snapshot yields four
    // empty lists.
    val yourRunning = snap?.running?.filter { it in yourJobs } ?: emptyList()
    val otherRunning = snap?.running?.filter { it !in yourJobs } ?: emptyList()
    val yourPending = snap?.pending?.filter { it in yourJobs } ?: emptyList()
    val otherPending = snap?.pending?.filter { it !in yourJobs } ?: emptyList()

    // The sheet state starts at SheetValue.Hidden.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberBottomSheetState(SheetValue.Hidden),
    ) {
        // navigationBarsPadding keeps the last rows clear of the system navigation bar, and rows
        // are spaced 2dp apart.
        LazyColumn(
            modifier = Modifier.navigationBarsPadding(),
            contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            item {
                Text(
                    text = stringResource(R.string.title_queue),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    style = MaterialTheme.typography.headlineSmall,
                )
            }

            // Shown only once a snapshot exists and both lists are empty; before the first fetch
            // returns, only the title is visible.
            if (snap != null && snap.running.isEmpty() && snap.pending.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.msg_queue_empty),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 0.dp, top = 12.dp, end = 0.dp, bottom = 6.dp),
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }

            if (yourRunning.isNotEmpty()) {
                item {
                    SectionHeader(stringResource(R.string.label_queue_running_yours))
                }
                // Keys carry a section prefix so an id can never collide with one from another
                // section, since LazyColumn rejects duplicate keys.
                items(yourRunning.size, key = { "run-${yourRunning[it]}" }) { index ->
                    val promptId = yourRunning[index]
                    val description = JobRegistry.description(promptId)
                    val owner = ownerInfo(yourJobs[promptId]?.ownerId)
                    // The preview is attached only to the row whose prompt id matches the
                    // generation state's current prompt; other own running rows show the owner
                    // icon instead.
                    val preview = livePreview?.takeIf { generationState.promptId == promptId }
                    // The trailing cancel button calls interruptJob, whose success flag goes
                    // through reportFailure and therefore always refreshes.
                    QueueRow(
                        leading = {
                            if (preview != null) {
                                Image(
                                    bitmap = preview.asImageBitmap(),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(44.dp)
                                        .clip(RoundedCornerShape(10.dp)),
                                    contentScale = ContentScale.Crop,
                                )
                            } else {
                                OwnerIcon(owner)
                            }
                        },
                        headline = jobTitle(owner, description),
                        supporting = {
                            if (owner != null) {
                                Text(
                                    text = stringResource(owner.nameRes),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        },
                        trailing = {
                            IconButton(onClick = { generationViewModel.interruptJob(promptId) { reportFailure(it) } }) {
                                Icon(imageVector = Icons.Rounded.Close, contentDescription = stringResource(R.string.content_description_cancel_job))
                            }
                        },
                    )
                }
            }
            if (otherRunning.isNotEmpty()) {
                item {
                    SectionHeader(stringResource(R.string.label_queue_running_other))
                }
                // Rows for other clients offer no actions; their headline comes from the
                // snapshot's prompts map, because the local registry holds no description for
                // them.
                items(otherRunning.size, key = { "run-other-${otherRunning[it]}" }) { index ->
                    val promptId = otherRunning[index]
                    QueueRow(
                        leading = { OtherClientIcon() },
                        headline = otherJobTitle(snap?.prompts?.get(promptId)),
                        supporting = {},
                    )
                }
            }
            if (yourPending.isNotEmpty()) {
                item {
                    // The section size is passed as the format argument, so the header shows how
                    // many of your jobs are waiting.
                    SectionHeader(stringResource(R.string.label_queue_waiting_yours, yourPending.size))
                }
                items(yourPending.size, key = { "wait-${yourPending[it]}" }) { index ->
                    val promptId = yourPending[index]
                    val description = JobRegistry.description(promptId)
                    val owner = ownerInfo(yourJobs[promptId]?.ownerId)
                    // The index is taken in the full pending list, including other clients' jobs,
                    // so it shows the job's overall place. For example, pending [x, mine, y] shows
                    // "#2". A -1 result hides the caption.
                    val position = snap?.pending?.indexOf(promptId) ?: -1
                    QueueRow(
                        leading = { OwnerIcon(owner) },
                        headline = jobTitle(owner, description),
                        supporting = {
                            if (position >= 0) {
                                Text(
                                    text = "#${position + 1}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        },
                        trailing = {
                            Row {
                                // Move-to-front and remove both report through reportFailure, so
                                // either one refreshes the list when its callback fires.
                                IconButton(onClick = { generationViewModel.moveJobToFront(promptId) { reportFailure(it) } }) {
                                    Icon(imageVector = Icons.Rounded.VerticalAlignTop, contentDescription = stringResource(R.string.content_description_move_job_to_front))
                                }
                                IconButton(onClick = { generationViewModel.deleteQueuedJob(promptId) { reportFailure(it) } }) {
                                    Icon(imageVector = Icons.Rounded.Close, contentDescription = stringResource(R.string.content_description_remove_job))
                                }
                            }
                        },
                    )
                }
            }
            if (otherPending.isNotEmpty()) {
                item {
                    SectionHeader(stringResource(R.string.label_queue_others))
                }
                items(otherPending.size, key = { "wait-other-${otherPending[it]}" }) { index ->
                    val promptId = otherPending[index]
                    QueueRow(
                        leading = { OtherClientIcon() },
                        headline = otherJobTitle(snap?.prompts?.get(promptId)),
                        supporting = {},
                    )
                }
            }

            // Shown whenever anything is waiting, whoever owns it; running jobs alone do not bring
            // the button up.
            if (snap != null && snap.pending.isNotEmpty()) {
                item {
                    Spacer(Modifier.height(16.dp))
                    SettingsActionButton(
                        icon = Icons.Rounded.ClearAll,
                        label = stringResource(R.string.button_clear_queue_confirm),
                        onClick = { pendingClear = true },
                        destructive = true,
                    )
                }
            }
        }
    }

    if (pendingClear) {
        // Counted from the snapshot at composition time. With other clients' jobs waiting, the
        // message uses the plural form with that count; otherwise it uses the own-jobs text.
        val otherCount = otherPending.size
        ConfirmDialog(
            title = stringResource(R.string.title_clear_queue),
            message = if (otherCount > 0) {
                pluralStringResource(R.plurals.msg_clear_queue_others, otherCount, otherCount)
            } else {
                stringResource(R.string.msg_clear_queue_own)
            },
            confirmText = stringResource(R.string.button_clear),
            onConfirm = {
                pendingClear = false
                generationViewModel.clearQueue { success ->
                    AppErrors.notify(
                        context,
                        if (success) R.string.msg_queue_cleared_success else R.string.error_queue_clear,
                    )
                    // The list refreshes after the clear callback whether it succeeded or not; the
                    // outcome is shown through AppErrors.notify, not report.
                    refresh()
                }
            },
            onDismiss = { pendingClear = false },
            icon = Icons.Rounded.ClearAll,
            isDestructive = true,
        )
    }
}

/**
 * Section title in the primary color, with 12dp above and 6dp below to separate groups of rows.
 */
@Composable
internal fun SectionHeader(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 0.dp, top = 12.dp, end = 0.dp, bottom = 6.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * Neutral 44dp tile with a group icon marking another client's job; its size and corner match
 * OwnerIcon and the live preview so leading slots line up.
 */
@Composable
internal fun OtherClientIcon() {
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHighest),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Rounded.Group,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * 44dp tile showing the owner's mode icon; when info is null, the tinted tile is drawn empty so
 * the row keeps its alignment.
 */
@Composable
private fun OwnerIcon(info: OwnerInfo?) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.secondaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        if (info != null) {
            Icon(
                painter = painterResource(info.iconRes),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        }
    }
}

@Composable
internal fun jobTitle(info: OwnerInfo?, description: JobDescription?): String {
    // Prefer the first line of the prompt; fall back to the mode name, then to the queue title.
    if (description != null && description.prompt.isNotBlank()) {
        // A non-blank prompt always has at least one line, so first() has something to return; for
        // example, "a red fox\nin snow" becomes "a red fox".
        return description.prompt.lineSequence().first()
    }
    // Falls back to the owner's mode name, or to the generic queue title when the owner id was not
    // recognised.
    return info?.let { stringResource(it.nameRes) } ?: stringResource(R.string.title_queue)
}

@Composable
internal fun otherJobTitle(description: String?): String {
    // A null description, an empty one, or one whose first line is blank all fall through to the
    // generic other-job label.
    val firstLine = description?.lineSequence()?.firstOrNull()?.takeIf { it.isNotBlank() }
    return firstLine ?: stringResource(R.string.label_queue_running_other_job)
}

/**
 * Single shared row container. Matching shape, tinted container, ellipsized headline,
 * and a required caption slot ensure all rows look uniform regardless of which subset of
 * fields they happen to have data for.
 */
@Composable
internal fun QueueRow(
    leading: @Composable () -> Unit,
    headline: String,
    supporting: @Composable () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    // Fills the row width with the shared shape and a raised container color, so every row reads
    // as one card.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RowShape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading()
            // weight(1f) gives the text column all the space left after the leading and trailing
            // slots, so a long headline is ellipsized rather than pushing the action buttons out
            // of the row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
            ) {
                Text(
                    text = headline,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Always invoked; callers whose caption has no data simply emit nothing here.
                supporting()
            }
            trailing()
        }
    }
}
