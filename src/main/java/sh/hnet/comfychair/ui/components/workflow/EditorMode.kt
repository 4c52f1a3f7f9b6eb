package sh.hnet.comfychair.ui.components.workflow

/**
 * The four modes of editor work.
 */
enum class EditorMode { GRAPH, NODE_VALUES, EDIT, MAPPING }
