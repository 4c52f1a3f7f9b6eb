/*
 * Immutable pair of an item's integer offset and integer size.
 */
package sh.hnet.comfychair.ui.components

data class StripItemBounds(
    val offset: Int,
    val size: Int
)
