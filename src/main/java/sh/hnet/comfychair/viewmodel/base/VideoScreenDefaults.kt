package sh.hnet.comfychair.viewmodel.base

/** Fallback parameters of the video screens, for values a workflow sets no default for. */
fun getVideoScreenDefaults(): GenerationParams = GenerationParams(width = "832", height = "480")
