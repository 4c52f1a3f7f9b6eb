package sh.hnet.comfychair.ui.components

/** Per-wire emphasis: how far the wire recedes and its stroke width. */
class WireEmphasis(val recede: Float, val width: Float)
