package sh.hnet.comfychair.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.settings.SettingsPage
import sh.hnet.comfychair.util.LicenseText

/** Asset path of the bundled licence text. */
private const val ASSET = "licenses/gpl-3.0.html"

/**
 * Matches a lettered list marker such as `a) ` at the start of an item. The
 * marker is captured so the screen can set it in its own leading column
 * instead of leaving it in the wrapping text.
 */
private val ITEM_MARKER = Regex("^([a-z]\\))\\s+")

/**
 * Shows the bundled licence text, read from the asset at [ASSET] and parsed
 * into [LicenseText] blocks.
 *
 * Headings are graded by level, and each run of body blocks under a heading is
 * drawn in its own card. A note states that the text is offered in English only.
 * The whole notice is selectable.
 *
 * @param onNavigateBack invoked to return to the previous screen.
 */
@Composable
fun LicenseSettingsScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    // The asset is read and parsed off the main thread. `null` (still loading or
    // unreadable) shows no licence text.
    val blocks by produceState<List<LicenseText.Block>?>(null) {
        // With no keys passed to `produceState`, the asset is read once for as long as the screen
        // stays in composition.
        value = withContext(Dispatchers.IO) {
            runCatching {
                // Any failure to open or parse the asset becomes null, so only the English-only
                // note is shown and no error surfaces. `use` closes the reader even when parsing
                // throws.
                context.assets.open(ASSET).bufferedReader().use { LicenseText.parse(it.readText()) }
            }.getOrNull()
        }
    }

    SettingsPage(
        title = stringResource(R.string.title_about_license),
        onNavigateBack = onNavigateBack,
        topTitle = stringResource(R.string.label_about_license_name),
    ) {
        // The licence text is English only; say so up front.
        Text(
            text = stringResource(R.string.msg_license_english_only),
            modifier = Modifier.padding(horizontal = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        blocks?.let { notice ->
            // Selectable for copying passages, e.g. a URL or a section to quote.
            SelectionContainer {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    for ((heading, body) in groups(notice)) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The leading group carries a null heading, so its body is drawn
                            // without a title.
                            heading?.let { LicenseHeading(it) }
                            // A heading-only group skips the card instead of drawing an empty
                            // surface.
                            if (body.isNotEmpty()) LicenseCard(body)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Partitions the flat block stream into document [Heading]s, each paired with
 * the body blocks that follow it. Blocks before the first heading form a
 * leading group with a null heading. Consecutive paragraphs, lettered items and
 * pre-formatted blocks stay together so each run of body text becomes a single
 * card.
 */
private fun groups(blocks: List<LicenseText.Block>): List<Pair<LicenseText.Block.Heading?, MutableList<LicenseText.Block>>> {
    val groups = mutableListOf<Pair<LicenseText.Block.Heading?, MutableList<LicenseText.Block>>>()
    for (block in blocks) {
        if (block is LicenseText.Block.Heading) {
            // A heading with nothing after it keeps an empty body, so the screen draws the heading
            // alone and no card.
            groups.add(block to mutableListOf())
        } else {
            // The leading group with a null heading is created only when a body block comes before
            // any heading. Input that starts with a heading has no such group, and empty input
            // yields an empty list.
            val current = groups.lastOrNull() ?: (null to mutableListOf<LicenseText.Block>()).also { groups.add(it) }
            current.second.add(block)
        }
    }
    return groups
}

/**
 * A document heading, its style and colour graded to its level: level 1 is
 * large and centred in the surface text colour; level 2 is a medium title and
 * deeper levels a small title, both in the accent colour.
 */
@Composable
private fun LicenseHeading(heading: LicenseText.Block.Heading) {
    // Any level other than 1 or 2, including 0 or negative values, takes the small-title style.
    val (style, colour) = when (heading.level) {
        // The document title: large, centred, prominent.
        1 -> MaterialTheme.typography.titleLarge to MaterialTheme.colorScheme.onSurface
        // Level 2: medium title in the accent colour.
        2 -> MaterialTheme.typography.titleMedium to MaterialTheme.colorScheme.primary
        // Deeper levels: small title in the accent colour.
        else -> MaterialTheme.typography.titleSmall to MaterialTheme.colorScheme.primary
    }
    Text(
        text = heading.text,
        // A small start and top inset; marked as a heading for accessibility.
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 6.dp, top = 4.dp)
            .semantics { heading() },
        color = colour,
        textAlign = if (heading.level == 1) TextAlign.Center else null,
        style = style,
    )
}

/**
 * A run of body blocks (paragraphs, lettered items, pre-formatted text) drawn
 * as a contained `surfaceContainer` card.
 */
@Composable
private fun LicenseCard(body: List<LicenseText.Block>) {
    val paddingHorizontal = 16.dp
    val paddingVertical = 14.dp
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = paddingHorizontal, vertical = paddingVertical),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            for (b in body) {
                when (b) {
                    is LicenseText.Block.Paragraph -> Text(
                        text = b.text,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    is LicenseText.Block.Item -> LicenseItem(b.text)
                    // Monospace, unwrapped and horizontally scrollable only for pre-formatted lines.
                    is LicenseText.Block.Preformatted -> Text(
                        text = b.text,
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        softWrap = false,
                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    )
                    // Headings were routed into their own group by [groups], so a
                    // heading never reaches the body cards.
                    is LicenseText.Block.Heading -> Unit
                }
            }
        }
    }
}

/**
 * A list item. When it opens with a marker matching [ITEM_MARKER], the marker
 * is set in its own leading column in the accent colour, with the rest of the
 * text beside it. Items without a marker are shown as indented prose.
 */
@Composable
private fun LicenseItem(text: String) {
    val prose = MaterialTheme.typography.bodyMedium
    // Because of `^`, a marker is found only at the very start. It must be a single lowercase
    // letter followed by at least one whitespace character, so "b)x" or "B) x" fall through to
    // plain prose.
    val marker = ITEM_MARKER.find(text)
    if (marker == null) {
        Text(
            text = text,
            modifier = Modifier.padding(start = 12.dp),
            style = prose,
        )
        return
    }
    // Top alignment keeps the marker level with the first line when the item text wraps.
    Row(
        modifier = Modifier.padding(start = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Group 1 excludes the whitespace, so the marker column holds just the letter and bracket.
        Text(
            text = marker.groupValues[1],
            color = MaterialTheme.colorScheme.primary,
            style = prose,
        )
        Text(
            text = text.substring(marker.range.last + 1),
            style = prose,
        )
    }
}
