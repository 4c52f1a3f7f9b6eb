package sh.hnet.comfychair.ui.components

/**
 * The fixed visual proportions of the glass node canvas.
 */
private object NodeStyle {
    /** Container corner radius. */
    const val CORNER = 32f

    /** Glass surface alpha. */
    const val GLASS_ALPHA = 0.7f

    /** Row padding around a leaf, and the leaf's internal proportions. */
    const val ROW_PADDING = 20f
    const val ICON = 32f
    const val ICON_GAP = 12f
    const val LABEL_TEXT = 22f
    const val CHANGED_DOT_RADIUS = 6f
    const val SELECTION_WIDTH = 6f
    const val SELECTION_GAP = 4f
    /**
     * A centered PILL_ICON leaves 6 above and below it (32 - 20 = 12).
     */
    const val PILL_HEIGHT = 32f
    const val PILL_PADDING = 14f
    const val PILL_TEXT = 20f
    const val PILL_ICON = 20f
    const val PILL_ICON_GAP = 6f

    /** The group header row: title, socket and strip label. */
    const val TITLE_PADDING = 24f
    const val TITLE_TEXT = 25f
    const val SOCKET_RADIUS = 10f
    const val SOCKET_HALO = 4f
    /** Chip icon size. */
    const val CHIP_ICON = 32f
    /** Ring width around the socket. */
    const val SOCKET_RING = 4f
    const val STRIP_LABEL_GAP = 12f

    /** Note leaf: title text, body text and body line height. */
    const val NOTE_TITLE_TEXT = 28f
    const val NOTE_TEXT = 22f
    /**
     * About 1.23 times NOTE_TEXT (27 / 22), giving body lines a little spacing.
     */
    const val NOTE_LINE = 27f

    /** Instance group: outer and inner corner radii. */
    const val INSTANCE_CORNER = 28f
    /**
     * Outer corner minus bezel width (28 - 8 = 20), so the inner outline runs concentric with the
     * outer one.
     */
    const val INSTANCE_INNER_CORNER = 20f
    /** The instance bezel width. */
    const val INSTANCE_BEZEL = 8f

    /** Badge and chip sizes. */
    const val BADGE = 28f
    /**
     * A centered CHIP_ICON leaves 6 above and below it (44 - 32 = 12).
     */
    const val CHIP_HEIGHT = 44f
    const val CHIP_PADDING_START = 12f
    const val CHIP_PADDING_END = 18f
    const val CHIP_GAP = 8f
    const val CHIP_TEXT = 22f
    /** The "shown" mark size. */
    const val SHOWN_MARK = 26f

    /** Open-button dock: height, inset and padding. */
    const val OPEN_BUTTON_HEIGHT = 72f
    const val OPEN_BUTTON_INSET = 12f
    const val OPEN_BUTTON_PADDING = 24f

    /** Group corner radius and group chip proportions. */
    const val GROUP_CORNER = 40f
    const val GROUP_CHIP_HEIGHT = 40f
    const val GROUP_CHIP_INSET = 16f
    const val GROUP_CHIP_PADDING = 16f
}
