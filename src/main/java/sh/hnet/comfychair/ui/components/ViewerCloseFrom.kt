/*
 * Groups four floats: vertical offset, scale, corner size in pixels, backdrop alpha.
 */
package sh.hnet.comfychair.ui.components

class ViewerCloseFrom(
    val offsetY: Float,
    val scale: Float,
    val cornerPx: Float,
    val backdropAlpha: Float,
)
