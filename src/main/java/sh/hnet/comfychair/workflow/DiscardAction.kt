package sh.hnet.comfychair.workflow

/** The deferred action to take once the user confirms discarding unsaved changes. */
enum class DiscardAction {
    /** Exit edit mode only and keep the editor open. */
    EXIT_EDIT_MODE,
    /** Close the editor. */
    CLOSE_EDITOR,
}
