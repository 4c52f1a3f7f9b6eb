package sh.hnet.comfychair.ui.components

import sh.hnet.comfychair.util.GenerationOutput

// Resolves the item key by passing the index and its output to the given key function.
internal fun resultStripKey(
    key: (Int, GenerationOutput) -> Any,
    outputs: List<GenerationOutput>,
    index: Int
): Any = key(index, outputs[index])
