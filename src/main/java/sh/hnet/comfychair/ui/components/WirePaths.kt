package sh.hnet.comfychair.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import sh.hnet.comfychair.workflow.routing.EdgeRouter

/**
 * Cache of routed wire paths, so redrawing reuses a cached path instead of re-routing
 * every wire. Keyed by the wire's exact endpoints and back flags. Once it holds more than
 * [MAX_KEPT] entries it is cleared wholesale, which only costs re-routing.
 */
class WirePaths {
    /**
     * Offsets compare as exact floats, so an endpoint moved by any amount is a miss and re-routes.
     */
    private data class Key(
        val start: Offset,
        val end: Offset,
        val backAtStart: Boolean,
        val backAtEnd: Boolean,
    )

    private val paths = HashMap<Key, Path>()

    fun get(
        router: EdgeRouter,
        start: Offset,
        end: Offset,
        backAtStart: Boolean,
        backAtEnd: Boolean,
    ): Path {
        /**
         * The size check runs before insertion, so the map can reach MAX_KEPT + 1 entries before
         * clearing.
         */
        if (paths.size > MAX_KEPT) paths.clear()
        return paths.getOrPut(Key(start, end, backAtStart, backAtEnd)) {
            router.computeRoute(start, end, backAtStart, backAtEnd).path
        }
    }

    private companion object {
        const val MAX_KEPT = 4000
    }
}
