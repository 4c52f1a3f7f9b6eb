/*
 * Click handler for a node row that passes the captured slot and filter settings, plus the row's
 * node definition, to choose. Holding them as fields lets the caller remember one instance per set
 * of inputs.
 */
package sh.hnet.comfychair.ui.components

import android.content.Context
import sh.hnet.comfychair.workflow.InputDefinition
import sh.hnet.comfychair.workflow.NodeTypeDefinition

private class NodeTypeChoice(
    private val row: BrowserRow,
    private val slotType: String?,
    private val context: Context,
    private val notConnected: String,
    private val onNodeTypeSelected: (NodeTypeDefinition?) -> Unit,
    private val filterToOutputType: String?,
    private val filterToOutputOptions: List<String>,
    private val fromSubgraphInput: Boolean,
    private val filterToInputType: String?,
    private val filterToInputList: InputDefinition?,
) : () -> Unit {
    override fun invoke() {
        choose(
            slotType, context, notConnected, onNodeTypeSelected, filterToOutputType, filterToOutputOptions,
            fromSubgraphInput,
            filterToInputType, filterToInputList,
            (row as BrowserRow.Node).node,
        )
    }
}
