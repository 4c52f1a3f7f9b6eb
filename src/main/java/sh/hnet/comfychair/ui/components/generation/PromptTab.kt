package sh.hnet.comfychair.ui.components.generation

/**
 * Positive or negative prompt field.
 */
enum class PromptTab { POSITIVE, NEGATIVE }
