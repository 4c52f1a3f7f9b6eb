/*
 * Draws one entry of a lazy browser list, picked by index from items: section headers as bold
 * label text, folders as toggleable rows, and nodes as clickable rows tinted by category. Click
 * handlers are FolderToggle and NodeTypeChoice objects wrapped in remember, so each is rebuilt
 * only when its keys change. Folder clicks write the openKeys and scrollTo states passed in, while
 * node clicks hand the slot and filter settings to choose. Each entry sits in a Box using
 * animateItem, and every row except a section header gets a 2dp gap below.
 */
package sh.hnet.comfychair.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.ui.components.settings.groupShapes
import sh.hnet.comfychair.workflow.GraphColors
import sh.hnet.comfychair.workflow.InputDefinition
import sh.hnet.comfychair.workflow.NodeTypeDefinition
import sh.hnet.comfychair.workflow.nodeCategoryOf

private class BrowserItemContent(
    private val items: List<BrowserRow>,
    private val palette: GraphColors.Palette,
    private val noSwatch: Color,
    private val searching: Boolean,
    private val query: String,
    private val slotType: String?,
    private val filterToOutputType: String?,
    private val filterToOutputOptions: List<String>,
    private val fromSubgraphInput: Boolean,
    private val filterToInputType: String?,
    private val filterToInputList: InputDefinition?,
    private val context: Context,
    private val notConnected: String,
    private val onNodeTypeSelected: (NodeTypeDefinition?) -> Unit,
    private val openKeys: MutableState<List<String>>,
    private val scrollTo: MutableState<String?>,
) {
    /**
     * Takes the LazyItemScope explicitly because animateItem is only available inside it; index
     * must lie within items, or the list lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Captured before the when so the gap below the Box can be decided outside it.
        val isSection = row is BrowserRow.Section
        Box(
            modifier = with(scope) { Modifier.animateItem() },
            contentAlignment = Alignment.TopStart,
        ) {
            when (row) {
                is BrowserRow.Section -> {
                    Text(
                        row.title,
                        style = MaterialTheme.typography.labelLarge
                            .copy(fontWeight = FontWeight.SemiBold),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 8.dp),
                    )
                }

                is BrowserRow.Folder -> FolderRow(
                    folder = row.folder,
                    depth = row.depth,
                    open = row.open,
                    shape = groupShapes(row.index, row.size),
                    onToggle = remember(row) { FolderToggle(row, openKeys, scrollTo) },
                )

                is BrowserRow.Node -> {
                    // When palette.categoryTint gives null for this category, noSwatch is used as
                    // the swatch instead.
                    val cat = nodeCategoryOf(row.node.classType)
                    // Search highlighting uses the trimmed query, so typing "  vae " highlights
                    // "vae"; outside search no highlight is passed.
                    NodeTypeRow(
                        node = row.node,
                        depth = row.depth,
                        swatch = palette.categoryTint(cat) ?: noSwatch,
                        shape = groupShapes(row.index, row.size),
                        highlight = if (searching) query.trim() else null,
                        onClick = remember(
                            slotType, filterToOutputType, filterToOutputOptions, fromSubgraphInput,
                            filterToInputType, filterToInputList, context, notConnected, onNodeTypeSelected, row,
                        ) {
                            // Built from the same values listed as remember keys, so a change in
                            // any slot or filter setting, or in the row, yields a new handler.
                            NodeTypeChoice(
                                row, slotType, context, notConnected, onNodeTypeSelected, filterToOutputType, filterToOutputOptions, fromSubgraphInput, filterToInputType, filterToInputList,
                            )
                        },
                    )
                }
            }
        }
        // Section headers get no gap below them
        if (!isSection) Spacer(Modifier.height(2.dp))
    }
}
