/*
 * Turns a finished prompt's history into a playable video. It reads the outputs, picks the first
 * video, downloads its bytes and stores them in MediaStateHolder under the screen's key. It then
 * reports the stored URI together with every output.
 */
package sh.hnet.comfychair.util

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import sh.hnet.comfychair.ComfyUIClient
import sh.hnet.comfychair.cache.MediaStateHolder

object VideoUtils {
    /**
     * SupervisorJob keeps one failed store from cancelling the scope, so later fetches can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Fetches the first video of [promptId]'s history entry, stores it as the screen's current video
     * in [MediaStateHolder] (the key that [filePrefix] names), and calls back with its playable URI
     * (null when there is none) and all outputs of the prompt. The callback runs on a background thread.
     */
    fun fetchVideoFromHistory(
        context: Context,
        client: ComfyUIClient,
        promptId: String,
        filePrefix: String,
        onComplete: (Uri?, List<GenerationOutput>) -> Unit,
    ) {
        client.fetchHistory(promptId) { history ->
            val outputs = GenerationOutputs.fromHistory(history, promptId)
            val video = outputs.firstOrNull { it.isVideo }
            val key = MediaStateHolder.videoKey(filePrefix, promptId)
            // A missing video and a missing key both end early with a null URI, but the outputs
            // still reach the caller.
            if (video == null || key == null) {
                DebugLogger.w("VideoUtils", "No video in history of ${Obfuscator.promptId(promptId)}")
                onComplete(null, outputs)
                return@fetchHistory
            }
            client.fetchVideo(video.filename, video.subfolder, video.type) { bytes, _ ->
                if (bytes == null) {
                    onComplete(null, outputs)
                    return@fetchVideo
                }
                // Storing the bytes runs on the IO scope, off the download callback's thread.
                scope.launch {
                    MediaStateHolder.putVideoBytes(key, bytes, context)
                    onComplete(MediaStateHolder.getVideoUri(context, key), outputs)
                }
            }
        }
    }
}
