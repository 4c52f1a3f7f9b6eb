/*
 * Renders the release notes for the installed version inside a settings page and marks them as
 * seen when the screen first enters composition. WhatsNewSettingsScreen loads the notes once and
 * passes each changelog section to NotesSection, which draws an optional heading above a
 * NotesCard. The card walks its blocks, showing paragraphs as plain text and items as dotted
 * bullet lines through NotesItem. When the changelog has no sections, the trimmed raw note text
 * becomes a single paragraph card instead. A link row below the notes always appears and opens the
 * releases page in an external viewer.
 */
package sh.hnet.comfychair.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.WhatsNew
import sh.hnet.comfychair.ui.components.settings.SettingsGroup
import sh.hnet.comfychair.ui.components.settings.SettingsLinkRow
import sh.hnet.comfychair.ui.components.settings.SettingsPage
import sh.hnet.comfychair.util.Changelog

private const val RELEASES_ADDRESS = "https://projects.example/releases"
/**
 * Diameter of the bullet dot. NotesItem also subtracts it from the text line height to center the
 * dot on the first line.
 */
private val DOT_SIZE = 6.dp

/** Settings detail screen showing the release notes of the installed version. */
@Composable
fun WhatsNewSettingsScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the loaded notes across recompositions, so they are read once while the
    // screen stays in composition. A null result hides both the notes column and the version
    // subtitle, which leaves only the link row.
    val notes = remember { WhatsNew.notes(context) }

    // Opening the screen marks the notes as seen.
    LaunchedEffect(Unit) { WhatsNew.markSeen(context) }

    SettingsPage(
        title = stringResource(R.string.whats_new_title),
        onNavigateBack = onNavigateBack,
        subtitle = notes?.let {
            stringResource(R.string.label_about_version, it.version)
        },
    ) {
        if (notes != null) {
            // Wrapping every card in one SelectionContainer lets the user select and copy text
            // across sections as a single run.
            SelectionContainer {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    notes.changelog.sections.let { sections ->
                        if (sections.isEmpty()) {
                            // Plain notes: a single unlabeled card.
                            NotesCard(listOf(Changelog.Block.Paragraph(notes.text.trim())))
                        } else {
                            sections.forEach { section -> NotesSection(section) }
                        }
                    }
                }
            }
        }
        SettingsGroup {
            row {
                SettingsLinkRow(
                    shapes = it,
                    icon = Icons.Rounded.History,
                    title = stringResource(R.string.whats_new_all_releases),
                    url = stringResource(R.string.whats_new_on_github),
                ) {
                    // Builds an ACTION_VIEW intent from RELEASES_ADDRESS, so the system chooses
                    // which app opens the address.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(RELEASES_ADDRESS)))
                }
            }
        }
    }
}

/** A section: an optional primary-colored heading above its card. */
@Composable
private fun NotesSection(section: Changelog.Section) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A section without a title shows only its card. The heading semantics let screen readers
        // jump from one section title to the next.
        section.title?.let { title ->
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier
                    .padding(start = 6.dp, top = 4.dp)
                    .semantics { heading() },
            )
        }
        NotesCard(section.blocks)
    }
}

/** A card of blocks: surfaceContainer tone, large corners. */
@Composable
private fun NotesCard(blocks: List<Changelog.Block>) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // collectionInfo announces the card as a one-column list with one row per block. For
        // example, a card with three blocks reports a rowCount of 3.
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 14.dp)
                .semantics { collectionInfo = CollectionInfo(rowCount = blocks.size, columnCount = 1) },
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // Paragraphs use the quieter bodyMedium style in onSurfaceVariant, while items go
            // through NotesItem in the larger bodyLarge style in onSurface.
            blocks.forEach { block ->
                when (block) {
                    is Changelog.Block.Paragraph -> Text(
                        text = block.text,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    is Changelog.Block.Item -> NotesItem(block.text)
                }
            }
        }
    }
}

/** A bullet line: a small dot centered on the first text line, the item text beside it. */
@Composable
private fun NotesItem(text: String) {
    val style = MaterialTheme.typography.bodyLarge
    // This is half of the gap between one text line and the dot. For example, with a 24sp line
    // height at font scale 1, the padding is (24dp - 6dp) / 2 = 9dp. Because the Row aligns to the
    // top, the dot stays beside the first line even when the item text wraps.
    val dotTopPadding = (with(LocalDensity.current) { style.lineHeight.toDp() } - DOT_SIZE) / 2f
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .padding(top = dotTopPadding)
                .size(DOT_SIZE)
                .background(MaterialTheme.colorScheme.primary, CircleShape),
        )
        Text(
            text = text,
            style = style,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}
