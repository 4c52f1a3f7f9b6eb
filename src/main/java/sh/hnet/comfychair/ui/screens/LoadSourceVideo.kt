/*
 * Loads video bytes for a generation output and wraps them as a SourceMedia.Video.
 */
package sh.hnet.comfychair.ui.screens

import sh.hnet.comfychair.ui.components.SourceMedia
import sh.hnet.comfychair.ui.components.loadResultVideo
import sh.hnet.comfychair.util.GenerationOutput

private suspend fun loadSourceVideo(current: GenerationOutput): SourceMedia.Video? {
    val bytes = loadResultVideo(current)
    // A null load result yields null, so no Video is built without bytes.
    return if (bytes != null) SourceMedia.Video(bytes) else null
}
