package sh.hnet.comfychair.workflow

/** The graph's axis-aligned extent, with its width and height. */
data class GraphBounds(val minX: Float = 0f, val minY: Float = 0f, val maxX: Float = 0f, val maxY: Float = 0f) {
    /**
     * Width and height go negative when a max is below its min; the defaults give zero.
     */
    val width: Float get() = maxX - minX
    val height: Float get() = maxY - minY
}
