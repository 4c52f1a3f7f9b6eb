/*
 * Supplies the building blocks of the settings pages: a page scaffold with a collapsing top bar
 * over a scrolling column, groups that join rows into one block, and rows for navigation, radio
 * choices, switches, actions, read-only info and links. It also adds a full-width button,
 * explanatory text and a confirm dialog. A group first collects its rows through
 * SettingsGroupScope, then hands each row the shapes for its position, so a row never picks its
 * own corners. Pages, groups and rows only lay out and forward taps; the values they show and
 * change belong to the caller.
 */
package sh.hnet.comfychair.ui.components.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Badge
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ListItemShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.Flow
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.dialogs.ConfirmDialog
import sh.hnet.comfychair.ui.components.shared.TooltipIconButton

/**
 * A settings page: a collapsing large top bar over a scrolling column. The root page has no
 * [onNavigateBack]. Each item of [reselects] scrolls back to the top and expands the bar.
 * [topTitle], when given, replaces [title] once the bar has collapsed.
 */
@Composable
fun SettingsPage(
    title: String,
    subtitle: String? = null,
    onNavigateBack: (() -> Unit)? = null,
    reselects: Flow<Unit>? = null,
    topTitle: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // exitUntilCollapsedScrollBehavior shrinks the bar as content scrolls up and grows it again
    // only once the content is back at its top. Its connection is attached to the outer Column, so
    // scrolling of the inner column drives the bar.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // Held here rather than inside the inner Column, so the reselect collector can reach the same
    // state that the column scrolls with.
    val scrollState = rememberScrollState()
    // Keyed on reselects: a new flow restarts collection, and a null flow collects nothing. Each
    // emission goes to SettingsPageCollector together with the scroll state and the bar behaviour.
    LaunchedEffect(reselects) {
        reselects?.collect(SettingsPageCollector(scrollState, scrollBehavior))
    }
    // nestedScroll on the parent lets the bar take scroll deltas from the verticalScroll child,
    // both before and after the child scrolls.
    Column(Modifier.fillMaxSize().nestedScroll(scrollBehavior.nestedScrollConnection)) {
        // collapsedFraction runs from 0 (expanded) to 1 (collapsed). Above 0.5, topTitle replaces
        // title when it is given. For example, at 0.6 with topTitle null, the title stays.
        LargeFlexibleTopAppBar(
            title = {
                val collapsed = scrollBehavior.state.collapsedFraction > 0.5f
                Text(if (collapsed && topTitle != null) topTitle else title)
            },
            subtitle = subtitle?.let { { Text(it) } },
            navigationIcon = {
                onNavigateBack?.let {
                    // Without onNavigateBack the navigation slot stays empty; this is how the root
                    // page shows no back arrow.
                    TooltipIconButton(
                        icon = Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = stringResource(R.string.content_description_back),
                        onClick = it,
                    )
                }
            },
            // The host's scaffold already pads for the status bar.
            windowInsets = WindowInsets(0, 0, 0, 0),
            scrollBehavior = scrollBehavior,
        )
        // spacedBy(16.dp) puts 16dp between each pair of children the content adds, with none
        // before the first or after the last; the 24dp bottom padding follows the last child.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content,
        )
    }
}

/** The shapes of row [index] of [count] joined rows: the first and last are rounded outside. */
@Composable
fun groupShapes(index: Int, count: Int): ListItemShapes = ListItemDefaults.segmentedShapes(index, count)

/** A group of joined rows under an optional [title]; [content] adds the rows through `row`. */
@Composable
fun SettingsGroup(
    title: String? = null,
    content: SettingsGroupScope.() -> Unit,
) {
    // Runs content on a fresh scope during every composition to collect the row lambdas before any
    // row is drawn, because each row's shapes depend on both its index and the total. The new
    // scope each time means rows never pile up across recompositions.
    val rows = SettingsGroupScope().apply(content).rows
    // The title sits in the same Column, so the segmented gap also separates it from the first
    // row.
    Column(verticalArrangement = Arrangement.spacedBy(ListItemDefaults.SegmentedGap)) {
        title?.let {
            // The heading semantics let accessibility services jump from group to group. The 6dp
            // start padding matches SettingsDescription.
            Text(
                text = it,
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier
                    .padding(start = 6.dp, top = 4.dp, bottom = 6.dp)
                    .semantics { heading() },
            )
        }
        // With three rows, indices 0, 1 and 2 of 3 give the first, middle and last shapes; a
        // single row gets index 0 of 1, so it is both first and last. An empty group draws only
        // its title.
        rows.forEachIndexed { index, row -> row(groupShapes(index, rows.size)) }
    }
}

/** A row that opens another page; [badge] shows a short marker at the end. */
@Composable
fun SettingsNavigationRow(
    shapes: ListItemShapes,
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    badge: String? = null,
    onClick: () -> Unit,
) {
    // The badge appears only when badge is non-null. The icon has no content description because
    // the title text names the row.
    SegmentedListItem(
        onClick = onClick,
        shapes = shapes,
        modifier = Modifier.fillMaxWidth(),
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = badge?.let { { Badge { Text(it) } } },
        supportingContent = subtitle?.let { { Text(it) } },
        content = { Text(title) },
    )
}

/**
 * One choice of a radio group (its parent is a selectableGroup). [warning] is shown in the error
 * colour below [description]; [content] fills the row's end (an icon or a menu).
 */
@Composable
fun SettingsRadioRow(
    shapes: ListItemShapes,
    title: String,
    selected: Boolean,
    onSelect: () -> Unit,
    description: String? = null,
    enabled: Boolean = true,
    warning: String? = null,
    warningIcon: ImageVector? = null,
    content: (@Composable () -> Unit)? = null,
) {
    // The RadioButton gets onClick null, so the whole row takes the tap through onSelect. The
    // Role.RadioButton semantics give the row the radio role, and enabled goes to both the item
    // and the button to keep them in step.
    SegmentedListItem(
        selected = selected,
        onClick = onSelect,
        shapes = shapes,
        modifier = Modifier.fillMaxWidth().semantics { role = Role.RadioButton },
        enabled = enabled,
        leadingContent = { RadioButton(selected = selected, onClick = null, enabled = enabled) },
        trailingContent = content,
        supportingContent = if (description == null && warning == null) null else {
            {
                // supportingContent is null when neither description nor warning is set, so the
                // row has no second line; otherwise this Column stacks the description above the
                // warning.
                Column {
                    description?.let { Text(it) }
                    warning?.let {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The icon and its 4dp gap appear only when both a warning and a
                            // warningIcon are set; a warningIcon without a warning is never drawn.
                            warningIcon?.let { icon ->
                                Icon(icon, null, Modifier.size(16.dp), MaterialTheme.colorScheme.error)
                                Spacer(Modifier.width(4.dp))
                            }
                            Text(it, color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        },
        content = { Text(title) },
    )
}

/** A row with a switch; tapping anywhere on it toggles. */
@Composable
fun SettingsSwitchRow(
    shapes: ListItemShapes,
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    description: String? = null,
    enabled: Boolean = true,
) {
    // The item's checked and onCheckedChange make the whole row a toggle. The Switch gets
    // onCheckedChange null and only reflects checked, and enabled goes to both so they never
    // disagree.
    SegmentedListItem(
        checked = checked,
        onCheckedChange = onCheckedChange,
        shapes = shapes,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        trailingContent = { Switch(checked = checked, onCheckedChange = null, enabled = enabled) },
        supportingContent = description?.let { { Text(it) } },
        content = { Text(title) },
    )
}

/** A row that runs an action; it shows a loading indicator and takes no taps while [isLoading]. */
@Composable
fun SettingsActionRow(
    shapes: ListItemShapes,
    icon: ImageVector,
    title: String,
    onClick: () -> Unit,
    isLoading: Boolean = false,
    destructive: Boolean = false,
) {
    // Color.Unspecified lets the title Text fall back to its usual colour on non-destructive rows.
    val tint = if (destructive) MaterialTheme.colorScheme.error else Color.Unspecified
    // enabled = !isLoading blocks taps while loading. The icon takes the error colour only when
    // destructive; otherwise it reads LocalContentColor at this point.
    SegmentedListItem(
        onClick = onClick,
        shapes = shapes,
        modifier = Modifier.fillMaxWidth(),
        enabled = !isLoading,
        leadingContent = { Icon(icon, null, tint = if (destructive) tint else LocalContentColor.current) },
        trailingContent = if (isLoading) ComposableSingletonsSettingsPartsKt.loadingIndicator else null,
        content = { Text(title, color = tint) },
    )
}

/** A full-width button below the groups of a page; [destructive] gives it the error colours. */
@Composable
fun SettingsActionButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    destructive: Boolean = false,
) {
    // heightIn(min = 56.dp) lets the button grow for long labels but never shrinks it below 56dp.
    FilledTonalButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        colors = if (destructive) {
            // The destructive variant overrides only the container and content colours; the
            // disabled colours keep their defaults.
            ButtonDefaults.filledTonalButtonColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            )
        } else {
            ButtonDefaults.filledTonalButtonColors()
        },
    ) {
        // IconSize and IconSpacing are the button's standard icon size and gap. The icon has no
        // description because the label follows it.
        Icon(icon, contentDescription = null, modifier = Modifier.size(ButtonDefaults.IconSize))
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text(label)
    }
}

/** A read-only row: [title] with its [value] below. */
@Composable
fun SettingsInfoRow(
    shapes: ListItemShapes,
    title: String,
    value: String,
) {
    // No onClick is passed, so this row only displays its title and value.
    SegmentedListItem(
        shapes = shapes,
        modifier = Modifier.fillMaxWidth(),
        supportingContent = { Text(value) },
        content = { Text(title) },
    )
}

/** A row that opens an outside address; [url] is shown below the title. */
@Composable
fun SettingsLinkRow(
    shapes: ListItemShapes,
    icon: ImageVector,
    title: String,
    url: String? = null,
    onClick: () -> Unit,
) {
    // Every link row gets the same trailing icon; a null url removes only the second line.
    SegmentedListItem(
        onClick = onClick,
        shapes = shapes,
        modifier = Modifier.fillMaxWidth(),
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = ComposableSingletonsSettingsPartsKt.openInNewIcon,
        supportingContent = url?.let { { Text(it) } },
        content = { Text(title) },
    )
}

/** Explanatory text on a settings page. */
@Composable
fun SettingsDescription(text: String) {
    // The 6dp horizontal padding lines the text up with group titles, which use the same start
    // padding.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Asks before a destructive action; confirming runs [onConfirm], then closes through [onDismiss]. */
@Composable
fun ConfirmDestructiveDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    icon: ImageVector? = null,
) {
    // The wrapped onConfirm calls onConfirm before onDismiss, so the dialog closes after
    // confirming even when the caller's action does not close it. If onConfirm throws, onDismiss
    // is not reached. isDestructive is always true here.
    ConfirmDialog(
        title = title,
        message = message,
        confirmText = confirmText,
        onConfirm = {
            onConfirm()
            onDismiss()
        },
        onDismiss = onDismiss,
        icon = icon,
        isDestructive = true,
    )
}
