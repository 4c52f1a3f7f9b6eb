package sh.hnet.comfychair.viewmodel

import sh.hnet.comfychair.viewmodel.base.GenerationParams

/** The starting parameters of image-to-image editing, before a workflow's own values apply. */
val editingDefaults: GenerationParams = GenerationParams()
