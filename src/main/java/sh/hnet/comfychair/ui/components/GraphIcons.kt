package sh.hnet.comfychair.ui.components

import androidx.compose.ui.graphics.vector.VectorPainter

/**
 * Holds nine vector painters as one immutable value, so they can be passed around together.
 */
internal class GraphIcons(
    val bypassed: VectorPainter,
    val muted: VectorPainter,
    val missing: VectorPainter,
    val link: VectorPainter,
    val subgraph: VectorPainter,
    val open: VectorPainter,
    val inputs: VectorPainter,
    val outputs: VectorPainter,
    val shown: VectorPainter,
)
