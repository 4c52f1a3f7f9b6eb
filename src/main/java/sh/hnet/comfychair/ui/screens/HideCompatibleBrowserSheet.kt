/*
 * Suspends until the compatible-browser bottom sheet has finished hiding.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.material3.SheetState

internal suspend fun hideCompatibleBrowserSheet(compatibleBrowserSheetState: SheetState) {
    compatibleBrowserSheetState.hide()
}
