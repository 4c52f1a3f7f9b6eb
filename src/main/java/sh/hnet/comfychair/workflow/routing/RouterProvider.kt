/*
 * Picks the wire style from the settings. Each wire is built as a single cubic curve, shaped
 * either by Hermite tangents or by horizontal Bezier handles.
 */
package sh.hnet.comfychair.workflow.routing

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import sh.hnet.comfychair.storage.AppSettings
import kotlin.math.abs
import kotlin.math.max

/** The wire style chosen in the settings ("hermite" or "bezier"). */
object RouterProvider {
    /**
     * Any stored id other than BezierRouter.ID gives HermiteRouter, an unset one included.
     */
    fun getActiveRouter(context: Context): EdgeRouter =
        if (AppSettings.getEdgeRouterId(context) == BezierRouter.ID) BezierRouter else HermiteRouter
}

/** One cubic from [start] to [end] with the given control points. */
private fun cubic(start: Offset, c1: Offset, c2: Offset, end: Offset) = EdgeRoute(
    Path().apply {
        moveTo(start.x, start.y)
        cubicTo(c1.x, c1.y, c2.x, c2.y, end.x, end.y)
    }
)

/**
 * Hermite curve: tangents at both sockets as long as the wire's span, so a wire running backwards
 * swings out in a wide loop. At a port strip's end the tangent points at the other end.
 */
object HermiteRouter : EdgeRouter {
    const val ID = "hermite"

    override fun computeRoute(start: Offset, end: Offset, backAtStart: Boolean, backAtEnd: Boolean): EdgeRoute {
        val chord = end - start
        // Example: start (0,0) and end (100,40) give 100 + 20 = 120, which is raised to the floor
        // of 160.
        val length = max(abs(chord.x) + abs(chord.y) * 0.5f, 160f)
        val t0 = if (backAtStart) Offset(length, 0f) else chord
        val t1 = if (backAtEnd) Offset(length, 0f) else chord
        // A third of each tangent turns it into a Bezier control point: with length 160 they sit
        // 53.3 units right of start and 53.3 left of end.
        return cubic(start, start + t0 / 3f, end - t1 / 3f, end)
    }
}

/** Plain horizontal Bezier: control points half the horizontal distance out from each socket. */
object BezierRouter : EdgeRouter {
    const val ID = "bezier"

    override fun computeRoute(start: Offset, end: Offset, backAtStart: Boolean, backAtEnd: Boolean): EdgeRoute {
        // Example: sockets 300 units apart give a reach of 150; sockets closer than 160 apart
        // still get 80.
        val reach = max(abs(end.x - start.x) * 0.5f, 80f)
        // With a flag false the control point sits on the socket itself, so the curve leaves that
        // end heading straight for the other.
        val c1 = if (backAtStart) start + Offset(reach, 0f) else start
        val c2 = if (backAtEnd) end - Offset(reach, 0f) else end
        return cubic(start, c1, c2, end)
    }
}
