/*
 * Indexes outputs, which throws when out of range, and always returns null.
 */
package sh.hnet.comfychair.ui.components

import sh.hnet.comfychair.util.GenerationOutput

internal fun resultStripContentType(
    outputs: List<GenerationOutput>,
    index: Int
): String? {
    outputs[index]
    return null
}
