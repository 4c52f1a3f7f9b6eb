package sh.hnet.comfychair.ui.navigation

/** The bottom-nav output tabs. */
enum class OutputTab { IMAGE, VIDEO }
