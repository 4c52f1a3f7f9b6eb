/*
 * Holds one rectangle per output tab in an observable Compose snapshot map.
 */
package sh.hnet.comfychair.ui.components.generation

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import sh.hnet.comfychair.ui.navigation.OutputTab

/**
 * Bounds registered per output tab.
 */
class SourceSwitchAnchors {
    /**
     * Registering a tab again overwrites its previous Rect.
     */
    val bounds: SnapshotStateMap<OutputTab, Rect> = mutableStateMapOf<OutputTab, Rect>()
}
