/*
 * The contract for turning two socket positions into a drawable wire path.
 */
package sh.hnet.comfychair.workflow.routing

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

/** A wire's drawn route between an output socket and an input socket. */
class EdgeRoute(val path: Path)

/**
 * Routes wires between sockets, in graph units. [computeRoute]'s back flags say whether the wire
 * leaves [start] rightwards and enters [end] from the left, as at a node's sockets; a port strip's
 * end is not, and the wire heads straight for the other end there.
 */
interface EdgeRouter {
    /**
     * The two flags are independent: a wire from a node's output to a port strip passes true, then
     * false.
     */
    fun computeRoute(start: Offset, end: Offset, backAtStart: Boolean, backAtEnd: Boolean): EdgeRoute
}
