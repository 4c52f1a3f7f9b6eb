/*
 * Renders a compact header pill for the queue status in one of three forms taken from
 * QueueChipState: job counts split into the user's own and other users' jobs, a connecting spinner
 * with a label, or an offline icon with a label. QueueChip gets one spoken sentence from
 * queueDescription, replaces all child semantics with it and announces changes politely as a live
 * region. The visible row is built from icons and CountGroup pairs. When onClick is supplied, the
 * Surface becomes clickable and the semantics expose a labelled click action; otherwise the same
 * pill is drawn static.
 */
package sh.hnet.comfychair.ui.components.generation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Queue
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R

/**
 * Status chip for the header showing queue counts, connecting, or offline.
 * Tapping is forwarded to the queue when [onClick] is supplied.
 */
@Composable
fun QueueChip(
    state: QueueChipState,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // The description is computed before remember so it can act as a key: a change in the counts
    // or the connection state rebuilds the semantics lambda with the new text.
    val description = queueDescription(state)
    val openQueueLabel = stringResource(R.string.content_description_open_queue)
    // Grow the touch target to the minimum interactive size while the visible
    // pill stays compact.
    val rawSemantics: SemanticsPropertyReceiver.() -> Unit = remember(description, openQueueLabel, onClick) {
        {
            contentDescription = description
            liveRegion = LiveRegionMode.Polite
            // The click action is added only when a handler exists, so accessibility services
            // announce no action on a static chip. Returning true reports the action as handled.
            if (onClick != null) onClick(label = openQueueLabel) {
                onClick()
                true
            }
        }
    }
    // Replace the child semantics with a single description of the queue's state.
    val mergedSemantics = modifier
        .minimumInteractiveComponentSize()
        .clearAndSetSemantics(rawSemantics)
    val containerColor = MaterialTheme.colorScheme.secondaryContainer
    val contentColor = MaterialTheme.colorScheme.onSecondaryContainer
    val content: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .height(ChipHeight)
                .widthIn(min = ChipHeight)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            when (state) {
                is QueueChipState.Counts -> {
                    // An empty queue shows the generic queue icon. Any queued job instead shows a
                    // small primary-coloured dot before the counts, e.g. own=2, others=0 gives a
                    // dot, a person icon and "2", with no group icon.
                    if (state.own == 0 && state.others == 0) {
                        Icon(
                            imageVector = Icons.Rounded.Queue,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .background(MaterialTheme.colorScheme.primary, CircleShape),
                        )
                    }
                    if (state.own > 0) {
                        CountGroup(
                            icon = Icons.Rounded.Person,
                            count = state.own,
                        )
                    }
                    if (state.others > 0) {
                        CountGroup(
                            icon = Icons.Rounded.Group,
                            count = state.others,
                        )
                    }
                }
                // Both the connecting and offline branches show the same strings that
                // queueDescription speaks, so what is seen matches what is read aloud.
                QueueChipState.Connecting -> {
                    // LocalContentColor here is the onSecondaryContainer colour that the enclosing
                    // Surface provides, so the spinner matches the label text.
                    LoadingIndicator(
                        modifier = Modifier.size(18.dp),
                        color = LocalContentColor.current,
                    )
                    Text(
                        text = stringResource(R.string.button_connecting),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                QueueChipState.Offline -> {
                    Icon(
                        imageVector = Icons.Rounded.CloudOff,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Text(
                        text = stringResource(R.string.label_offline),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
    // The two branches use different Surface overloads because the clickable overload needs a
    // non-null onClick. Both share the same modifier, colours and content.
    if (onClick != null) {
        // The pill IS the interactive element here.
        Surface(
            onClick = onClick,
            modifier = mergedSemantics,
            shape = CircleShape,
            color = containerColor,
            contentColor = contentColor,
            content = content,
        )
    } else {
        Surface(
            modifier = mergedSemantics,
            shape = CircleShape,
            color = containerColor,
            contentColor = contentColor,
            content = content,
        )
    }
}

@Composable
private fun queueDescription(state: QueueChipState): String = when (state) {
    QueueChipState.Offline -> stringResource(R.string.label_offline)
    QueueChipState.Connecting -> stringResource(R.string.button_connecting)
    is QueueChipState.Counts -> {
        // The counts are joined into one phrase, e.g. own=1, others=3 joins the singular own-jobs
        // plural and the three-jobs others plural with ", ", and the result is inserted into the
        // queue description format. A zero side is dropped entirely rather than read as zero jobs.
        if (state.own == 0 && state.others == 0) {
            stringResource(R.string.content_description_queue_empty)
        } else {
            val ownText = if (state.own > 0)
                pluralStringResource(R.plurals.label_queue_own_jobs, state.own, state.own)
            else null
            val othersText = if (state.others > 0)
                pluralStringResource(R.plurals.label_queue_other_jobs, state.others, state.others)
            else null
            val joined = listOfNotNull(ownText, othersText).joinToString(", ")
            stringResource(R.string.content_description_queue, joined)
        }
    }
}

/**
 * Emits two siblings without a layout of its own, so they are placed straight into the caller's
 * Row and spaced by its 4.dp arrangement.
 */
@Composable
private fun CountGroup(icon: ImageVector, count: Int) {
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    // The "tnum" OpenType feature selects tabular figures, so every digit has the same width and
    // the pill does not shift in width as a count changes between numbers with the same digit
    // count.
    Text(
        text = count.toString(),
        style = MaterialTheme.typography.labelLarge.copy(
            fontFeatureSettings = "tnum",
        ),
    )
}

/**
 * Used as both the height and the minimum width, so content narrower than the height, such as the
 * single empty-queue icon, still yields a full circle under CircleShape.
 */
private val ChipHeight = 36.dp
