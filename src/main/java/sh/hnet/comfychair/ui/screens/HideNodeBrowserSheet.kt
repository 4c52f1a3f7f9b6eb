/*
 * Suspends until the node-browser bottom sheet has finished hiding.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.material3.SheetState

internal suspend fun hideNodeBrowserSheet(nodeBrowserSheetState: SheetState) {
    nodeBrowserSheetState.hide()
}
