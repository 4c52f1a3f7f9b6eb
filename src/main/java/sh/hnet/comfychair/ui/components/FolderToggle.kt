/*
 * Click handler that flips one folder between open and closed by replacing the shared openKeys
 * list with NodeBrowserTree's result; only opening also sets scrollTo to the folder's key.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.runtime.MutableState
import sh.hnet.comfychair.workflow.NodeBrowserTree

private class FolderToggle(
    private val row: BrowserRow,
    private val openKeys: MutableState<List<String>>,
    private val scrollTo: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Throws if given a non-folder row.
        val folderRow = row as BrowserRow.Folder
        openKeys.value =
            if (folderRow.open) NodeBrowserTree.close(openKeys.value, folderRow.folder)
            else {
                val opened = NodeBrowserTree.open(openKeys.value, folderRow.folder)
                // Opening a folder also scrolls it into view
                scrollTo.value = folderRow.folder.key
                opened
            }
    }
}
