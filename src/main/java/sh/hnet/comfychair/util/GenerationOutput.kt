package sh.hnet.comfychair.util

/**
 * One output file from a finished generation.
 *
 * @param promptId Prompt the output came from.
 * @param nodeId ComfyUI output node the file was reported by.
 * @param filename Server-side filename returned by the output node.
 * @param subfolder Server subfolder under the output directory; `""` = root.
 * @param type `"output"` (saved to the server's output dir) or `"temp"`
 *   (transient preview frame). `"input"` artifacts are filtered out by
 *   [GenerationOutputs.parse].
 * @param isVideo Animation/video output rather than a still image.
 * @param durationMs Played length for video outputs when ComfyUI reported it in
 *   `metadata.duration` (seconds × 1000); `null` when absent or for stills.
 */
data class GenerationOutput(
    val promptId: String,
    val nodeId: String,
    val filename: String,
    val subfolder: String,
    val type: String,
    val isVideo: Boolean,
    val durationMs: Long? = null,
) {
    /** Per-artifact key: type/subfolder/filename. */
    val id: String
        get() = "$type/$subfolder/$filename"
}
