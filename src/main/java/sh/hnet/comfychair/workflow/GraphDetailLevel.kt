package sh.hnet.comfychair.workflow

/**
 * Whether the graph draws whole nodes or the overview, chosen from the zoom alone.
 * Hysteresis keeps a zoom resting on the boundary from flipping the level back and forth.
 */
enum class GraphDetailLevel {
    FULL, OVERVIEW;

    companion object {
        private const val OVERVIEW_BELOW = 0.27f
        private const val HYSTERESIS = 1.05f   // leaving OVERVIEW needs 0.2835

        fun next(zoom: Float, current: GraphDetailLevel): GraphDetailLevel {
            // In OVERVIEW, a zoom of 0.28 keeps OVERVIEW. In FULL, the same zoom keeps FULL. Only
            // crossing 0.27 or 0.2835 switches the level.
            val threshold = if (current == OVERVIEW) OVERVIEW_BELOW * HYSTERESIS else OVERVIEW_BELOW
            return if (zoom >= threshold) FULL else OVERVIEW
        }

        /** The scale at the given density expressed as the zoom [next] compares against,
         *  relative to a reference density of 2.0. */
        fun specZoom(scale: Float, density: Float): Float = scale * 2f / density
    }
}
