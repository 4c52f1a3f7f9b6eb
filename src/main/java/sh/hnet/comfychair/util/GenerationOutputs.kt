package sh.hnet.comfychair.util

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Extracts [GenerationOutput]s from a ComfyUI history entry. ComfyUI reports
 * output artifacts under `history[promptId].outputs.<nodeId>.{images|gifs|videos}`;
 * we scan those conventional arrays without hard-coding a producer-node allowlist.
 *
 * `type == "input"` artifacts are excluded (uploads, not generation products).
 */
object GenerationOutputs {

    private val MEDIA_ARRAYS = listOf("images", "gifs", "videos")

    // Fallback video classifier when node metadata lacks a `kind: "video"`
    // marker (matched case-insensitively below).
    private val VIDEO_EXTENSIONS = listOf(".mp4", ".webm", ".gif", ".avi", ".mov", ".mkv")

    /**
     * Extract outputs from an [outputs] JSON object (the `outputs` sub-object
     * of a history entry). Unknown shapes degrade to an empty list.
     *
     * When [preferSaved] is true (default) and ANY artifact is `type == "output"`,
     * transient `type == "temp"` preview frames are dropped. If no artifact is
     * `"output"`, the temp frames are kept.
     */
    fun parse(outputs: JSONObject?, promptId: String, preferSaved: Boolean = true): List<GenerationOutput> {
        if (outputs == null) return emptyList()
        val results = mutableListOf<GenerationOutput>()
        // Keyed on filename, subfolder and type but not node, so a file reported by two nodes is
        // kept once, under whichever node the key iteration reaches first.
        val seen = mutableSetOf<Triple<String, String, String>>()
        for (nodeId in outputs.keys()) {
            val nodeOut = outputs.optJSONObject(nodeId) ?: continue
            for (key in MEDIA_ARRAYS) {
                val arr = nodeOut.optJSONArray(key) ?: continue
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val filename = item.optString("filename", "")
                    if (filename.isEmpty()) continue
                    val subfolder = item.optString("subfolder", "")
                    // A missing type counts as a saved output, so such artifacts also cause temp
                    // frames to be dropped below.
                    val type = item.optString("type", "output")
                    if (type == "input") continue
                    // Dedup: the same artifact may be reported in more than one array.
                    if (!seen.add(Triple(filename, subfolder, type))) continue

                    val metadata = item.optJSONObject("metadata")
                    // Either signal suffices, and ".gif" counts as video. The extension check
                    // ignores case, so "clip.MP4" matches.
                    val isVideo = metadata?.optString("kind") == "video" ||
                        VIDEO_EXTENSIONS.any { filename.lowercase().endsWith(it) }
                    // Duration is only kept for video artifacts.
                    val durationMs = metadata
                        ?.optDouble("duration")
                        ?.takeIf { isVideo && !it.isNaN() && it > 0 }
                        ?.let { (it * 1000.0).toLong() }
                    // durationMs is seconds × 1000 truncated toward zero: 2.5 gives 2500, and
                    // 0.0004 gives 0.
                    results += GenerationOutput(promptId, nodeId, filename, subfolder, type, isVideo, durationMs)
                }
            }
        }
        // Example: one output PNG plus two temp previews yields just the PNG, while three temp
        // previews alone are all returned.
        return if (preferSaved && results.any { it.type == "output" }) {
            results.filter { it.type == "output" }
        } else {
            results
        }
    }

    /**
     * Serialize outputs for persisting. Includes [GenerationOutput.durationMs]
     * only when it is set.
     */
    @Throws(JSONException::class)
    fun toJson(outputs: List<GenerationOutput>): JSONArray {
        val arr = JSONArray()
        for (o in outputs) {
            arr.put(JSONObject().apply {
                put("promptId", o.promptId)
                put("nodeId", o.nodeId)
                put("filename", o.filename)
                put("subfolder", o.subfolder)
                put("type", o.type)
                put("isVideo", o.isVideo)
                // Omitting the key, rather than writing zero, is what lets fromJson restore null.
                o.durationMs?.let { put("durationMs", it) }
            })
        }
        return arr
    }

    /** Parse the persisted outputs array back to [GenerationOutput]s; a missing `durationMs` reads as `null`. */
    fun fromJson(arr: JSONArray?): List<GenerationOutput> {
        if (arr == null) return emptyList()
        val out = mutableListOf<GenerationOutput>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val filename = o.optString("filename")
            if (filename.isEmpty()) continue
            // durationMs is null only when the key is absent; a present but non-numeric value
            // reads as 0.
            out += GenerationOutput(
                promptId = o.optString("promptId"),
                nodeId = o.optString("nodeId"),
                filename = filename,
                subfolder = o.optString("subfolder"),
                type = o.optString("type", "output"),
                isVideo = o.optBoolean("isVideo"),
                durationMs = if (o.has("durationMs")) o.optLong("durationMs") else null,
            )
        }
        return out
    }

    /** Convenience: extract directly from a history-response JSON for [promptId]. */
    fun fromHistory(historyJson: JSONObject?, promptId: String, preferSaved: Boolean = true): List<GenerationOutput> {
        // A missing entry or outputs object yields an empty list.
        val entry = historyJson?.optJSONObject(promptId)
        return parse(entry?.optJSONObject("outputs"), promptId, preferSaved)
    }
}
