package sh.hnet.comfychair.viewmodel

/** What a generation job produces. */
enum class ContentType { IMAGE, VIDEO }
