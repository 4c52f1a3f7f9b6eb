package sh.hnet.comfychair.viewmodel

/**
 * Display mode of the viewer.
 */
enum class ViewerMode { GALLERY, SINGLE }
