/*
 * Shared search building blocks for the browse screens: an input field, a filter-chip block capped
 * at a number of rows, a count line, an empty-results state, and a helper that bolds a match. The
 * chip block measures every chip inside a SubcomposeLayout. It simulates row wrapping to find how
 * many leading chips fit, then folds the rest into a dropdown chip that reuses each SearchFilter's
 * label, selected flag and onToggle. The composables share no state. highlighted is a plain
 * function that works on its own.
 */
package sh.hnet.comfychair.ui.components.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.clearText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuGroup
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenuPopup
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSearchBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * The M3 search input field as the browse screens use it:
 * container = surfaceContainerHigh, a leading search icon, and a plain clear
 * button as trailing icon while text exists. Searching hides the software
 * keyboard.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchField(
    state: TextFieldState,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    // The remembered searchBarState is only handed to InputField. Pressing search hides the
    // keyboard, and when no keyboard controller is present the ?. call makes that a no-op.
    val searchBarState = rememberSearchBarState()
    val softwareKeyboard = LocalSoftwareKeyboardController.current
    SearchBarDefaults.InputField(
        textFieldState = state,
        searchBarState = searchBarState,
        onSearch = { softwareKeyboard?.hide() },
        modifier = modifier.fillMaxWidth(),
        placeholder = {
            Text(placeholder, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
        trailingIcon = when {
            // The trailing slot is null while the text is empty. The clear button appears once
            // text exists, and clearText empties the caller's TextFieldState, which removes the
            // button again on the next recomposition.
            state.text.isNotEmpty() -> {
                {
                    IconButton(onClick = { state.clearText() }) {
                        Icon(Icons.Rounded.Close, contentDescription = null)
                    }
                }
            }
            else -> null
        },
        colors = SearchBarDefaults.inputFieldColors(
            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            disabledContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        ),
    )
}

/**
 * Lays [filters] out in a wrapping flow (rows hug their intrinsic widths) and
 * caps the block at [maxRows] rows: anything that doesn't fit collapses into
 * one trailing "+N more" chip whose dropdown lists the hidden entries.
 * [moreLabel] formats the chip text for a given overflow count.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SearchFilterChips(
    filters: List<SearchFilter>,
    moreLabel: (hidden: Int) -> String,
    modifier: Modifier = Modifier,
    maxRows: Int = 2,
) {
    // The 8dp gap is applied only horizontally between chips in a row. Rows are stacked with no
    // vertical gap.
    val spacing = 8.dp
    SubcomposeLayout(modifier = modifier.fillMaxWidth()) { constraints ->
        val hSpace = spacing.roundToPx()
        val maxWidth = constraints.maxWidth
        // These constraints have a minimum of 0 and cap only the width, so each chip takes its own
        // width but never more than the block.
        val loose = Constraints(maxWidth = maxWidth)

        // Every filter is subcomposed and measured up front, including ones that end up hidden,
        // because rowsFor needs all their widths. Slot ids are keyed by index.
        val chipPlaceables = filters.mapIndexed { i, f ->
            subcompose("chip_$i") {
                FilterChipOf(f)
            }.first().measure(loose)
        }
        // Rows needed to flow the first [count] chips, plus the "+N more"
        // chip when its width is given.
        val rowsFor: (Int, Int?) -> Int = { count, moreWidth ->
            var rows = 1
            var rowWidth = 0
            ((0 until count).map { chipPlaceables[it].width } + listOfNotNull(moreWidth))
                .forEach { w ->
                    if (rowWidth > 0 && rowWidth + hSpace + w > constraints.maxWidth) {
                        // A width that would overflow starts a new row. A row's first item never
                        // wraps, so an over-wide chip sits alone. Example: maxWidth 300, hSpace
                        // 20, widths 120, 120, 100 give 120, then 260, then 380 > 300, so the
                        // result is 2 rows.
                        rows++; rowWidth = w
                    } else rowWidth += (if (rowWidth > 0) hSpace else 0) + w
                }
            rows
        }
        // By default all chips are shown, and moreChip stays null when the full flow needs no more
        // than maxRows rows.
        var shown = chipPlaceables.size
        var moreChip: Placeable? = null
        if (rowsFor(chipPlaceables.size, null) > maxRows) {
            // Measure the widest "+N more" label (every entry hidden) to
            // budget its width.
            val probe = subcompose("probe") {
                // The probe is only measured and never placed, so it does not appear on screen.
                MoreChip(moreLabel(filters.size), emptyList())
            }.first().measure(loose)
            // This walks down from size − 1 and keeps the largest number of leading chips that fit
            // within maxRows together with the probe width, so at least one chip is always hidden.
            // rowsFor(0, w) is 1, so maxRows must be at least 1. With 0, no count passes and first
            // throws. Example: five chips where four plus the probe fit in two rows gives shown =
            // 4.
            shown = (chipPlaceables.indices.last downTo 0)
                .first { rowsFor(it, probe.width) <= maxRows }
            // The real chip carries the actual hidden count and exactly the filters after the
            // shown ones. Its width can be smaller than the probe's.
            moreChip = subcompose("more") {
                MoreChip(moreLabel(filters.size - shown), filters.drop(shown))
            }.first().measure(loose)
        }

        // Visible chips come first in filter order, and the "+N more" chip always comes last.
        val placeables = chipPlaceables.take(shown) + listOfNotNull(moreChip)
        val positions = mutableListOf<Pair<Int, Int>>()
        var x = 0
        var y = 0
        var rowHeight = 0
        placeables.forEach { p ->
            if (x > 0 && x + hSpace + p.width > maxWidth) {
                x = 0; y += rowHeight; rowHeight = 0
            }
            if (x > 0) x += hSpace
            positions += x to y
            x += p.width
            rowHeight = maxOf(rowHeight, p.height)
        }
        // The block always takes the full maxWidth. Its height is 0 when there are no filters,
        // otherwise the last row's top plus its height.
        layout(maxWidth, if (placeables.isEmpty()) 0 else y + rowHeight) {
            placeables.forEachIndexed { i, p -> p.place(positions[i].first, positions[i].second) }
        }
    }
}

/**
 * A selected chip shows a check icon in place of f.leading. An unselected chip uses f.leading as
 * its leading slot.
 */
@Composable
private fun FilterChipOf(f: SearchFilter) {
    FilterChip(
        selected = f.selected,
        onClick = f.onToggle,
        label = {
            Text(
                f.label,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        },
        leadingIcon = when {
            f.selected -> {
                { Icon(Icons.Rounded.Check, contentDescription = null) }
            }
            else -> f.leading
        },
    )
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun MoreChip(label: String, hidden: List<SearchFilter>) {
    // open is remembered per MoreChip. Tapping an item only calls f.onToggle and never resets
    // open, so the menu stays up after a toggle until it is dismissed.
    var open by remember { mutableStateOf(false) }
    Box {
        // The chip reads as selected whenever any hidden filter is selected, so active filters
        // that are collapsed still show on the chip.
        FilterChip(
            selected = hidden.any { it.selected },
            onClick = { open = true },
            label = { Text(label, maxLines = 1) },
            trailingIcon = { Icon(Icons.Rounded.ArrowDropDown, contentDescription = null) },
        )
        DropdownMenuPopup(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = rememberMenuScrollModifier(),
        ) {
            // groupShape(0, 1) shapes the list as a single group, and itemShape(i, hidden.size)
            // shapes each item by its position in that group.
            DropdownMenuGroup(shapes = MenuDefaults.groupShape(0, 1)) {
                // Unselected rows get a 24dp spacer in the leading slot so their labels line up
                // with checked rows.
                hidden.forEachIndexed { i, f ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                f.label,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        },
                        onClick = f.onToggle,
                        shape = MenuDefaults.itemShape(i, hidden.size).shape,
                        leadingIcon = {
                            if (f.selected) Icon(Icons.Rounded.Check, null)
                            else Spacer(Modifier.size(24.dp))
                        },
                    )
                }
            }
        }
    }
}

/**
 * The small count line shown under the filter rows, indented by 4dp.
 */
@Composable
fun SearchCountLine(text: String, modifier: Modifier = Modifier) {
    // The 4dp start padding is added to the caller's modifier, after whatever the caller already
    // set.
    Text(
        text = text,
        modifier = modifier.padding(start = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * The standard no-results state: headline icon, title, optional body line,
 * and an optional lifted action.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SearchEmptyState(
    title: String,
    modifier: Modifier = Modifier,
    body: String? = null,
    actionLabel: String? = null,
    actionIcon: ImageVector? = null,
    onAction: (() -> Unit)? = null,
) {
    // Content is centered horizontally and stacked from the top inside fixed 24dp/32dp padding.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Rounded.SearchOff,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        // With no body, both the body text and its 4dp spacer are omitted.
        if (body != null) {
            Spacer(Modifier.height(4.dp))
            Text(
                body,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
        // The button appears only when both a label and a handler are given. Passing just one of
        // them shows nothing.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(16.dp))
            FilledTonalButton(onClick = onAction, shapes = ButtonDefaults.shapes()) {
                // The icon and its 8dp gap are optional, and the button's text is shown either
                // way.
                if (actionIcon != null) {
                    Icon(actionIcon, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.size(8.dp))
                }
                Text(actionLabel)
            }
        }
    }
}

/** The first case-insensitive [part] of [text] in bold, for hit highlighting. */
fun highlighted(text: String, part: String?): AnnotatedString {
    // A null or empty part returns the text unstyled.
    if (part.isNullOrEmpty()) return AnnotatedString(text)
    // Only the first match is bolded. Example: text "Hello World" with part "wor" gives i = 6, so
    // "Wor" is bolded with the text's own casing.
    val i = text.indexOf(part, ignoreCase = true)
    // When there is no match, the text is returned unstyled.
    if (i < 0) return AnnotatedString(text)
    // The result is built as prefix, bold match, then suffix, and the match length is taken from
    // part.
    return buildAnnotatedString {
        append(text.substring(0, i))
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
            append(text.substring(i, i + part.length))
        }
        append(text.substring(i + part.length))
    }
}
