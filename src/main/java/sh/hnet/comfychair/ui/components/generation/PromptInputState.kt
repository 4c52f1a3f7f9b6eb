package sh.hnet.comfychair.ui.components.generation

/**
 * Immutable, so a change to spell-check needs a new instance.
 */
class PromptInputState(
    /** Runtime spell-check state. */
    val spellCheckEnabled: Boolean,
)
