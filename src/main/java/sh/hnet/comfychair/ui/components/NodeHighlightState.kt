package sh.hnet.comfychair.ui.components

/**
 * How a canvas visual is highlighted: [NONE], [CANDIDATE] or [SELECTED].
 */
public enum class NodeHighlightState { NONE, CANDIDATE, SELECTED }
