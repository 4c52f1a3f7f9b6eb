package sh.hnet.comfychair.ui.components.workflow

/**
 * The editor's view and zoom tools.
 *
 * @property scale Current canvas zoom.
 * @property onZoomIn Step the canvas zoom in.
 * @property onZoomOut Step the canvas zoom out.
 * @property onZoom100 Reset zoom to 1:1.
 * @property onFit Reframe the content to fill the canvas.
 */
class EditorToolbarActions(
    val scale: Float,
    val onZoomIn: () -> Unit,
    val onZoomOut: () -> Unit,
    val onZoom100: () -> Unit,
    val onFit: () -> Unit,
)
