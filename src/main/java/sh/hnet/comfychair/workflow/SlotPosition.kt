package sh.hnet.comfychair.workflow

import androidx.compose.ui.geometry.Offset

/**
 * A socket on a node: an output by [slotIndex], or an input by [slotName] (inputs keep index 0).
 * [position] is the socket's centre in graph units; [dataType] its wire type when known.
 */
data class SlotPosition(
    val nodeId: String,
    val slotName: String,
    val isOutput: Boolean,
    val slotIndex: Int,
    val position: Offset,
    val dataType: String?,
)
