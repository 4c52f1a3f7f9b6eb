/*
 * Parses the server's WebSocket frames into typed messages: text frames are JSON with a type and a
 * data object, and binary frames carry preview images. Both parsers return null instead of
 * throwing, so the listener can drop anything unknown or malformed.
 */
package sh.hnet.comfychair.connection

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.nio.ByteBuffer
import org.json.JSONObject

/**
 * A message of the server's WebSocket: the JSON events of a prompt's run, in the order the server
 * sends them, and the binary preview frames of the running sampler.
 */
sealed class WebSocketMessage {
    /** `status`: how many prompts are left in the queue. */
    data class Status(val queueRemaining: Int) : WebSocketMessage()
    /**
     * The prompt id is an empty string when the frame carried none.
     */
    data class ExecutionStart(val promptId: String) : WebSocketMessage()
    /** `executing`: [node] started; a null node means the prompt finished. */
    data class Executing(val promptId: String?, val node: String?) : WebSocketMessage()
    /**
     * value and max are 0 when missing; a null prompt id means the frame carried none.
     */
    data class Progress(val promptId: String?, val node: String?, val value: Int, val max: Int) : WebSocketMessage()
    /** `executed`: a node's [output] (images, gifs, videos ...). */
    data class Executed(val promptId: String, val node: String, val output: JSONObject) : WebSocketMessage()
    /**
     * The node ids the frame listed, empty when it listed none.
     */
    data class ExecutionCached(val promptId: String, val nodes: List<String>) : WebSocketMessage()
    data class ExecutionSuccess(val promptId: String) : WebSocketMessage()
    /**
     * A missing node id, node type or exception type becomes null; a missing message stays an
     * empty string.
     */
    data class ExecutionError(
        val promptId: String,
        val nodeId: String?,
        val nodeType: String?,
        val exceptionType: String?,
        val message: String
    ) : WebSocketMessage()
    data class ExecutionInterrupted(val promptId: String) : WebSocketMessage()
    /** A binary preview frame (event 1), decoded. */
    data class PreviewImage(val bitmap: Bitmap) : WebSocketMessage()

    companion object {
        private const val EVENT_PREVIEW_IMAGE = 1

        /** The message of a text frame, or null for other types and malformed frames. */
        fun parse(text: String): WebSocketMessage? {
            // Anything that is not a JSON object gives null rather than an exception.
            val json = runCatching { JSONObject(text) }.getOrNull() ?: return null
            // A missing data object reads as empty, so every field below takes its default.
            val data = json.optJSONObject("data") ?: JSONObject()
            val promptId = data.optString("prompt_id")
            // Only a string node id is kept; a JSON null or a number gives null, which for
            // executing marks the finished prompt.
            val node = data.opt("node").takeIf { it is String }?.toString()
            // Any other type returns null.
            return when (json.optString("type")) {
                "status" -> Status(
                    data.optJSONObject("status")?.optJSONObject("exec_info")?.optInt("queue_remaining") ?: 0
                )
                "execution_start" -> ExecutionStart(promptId)
                "executing" -> Executing(promptId.ifEmpty { null }, node)
                "progress" -> Progress(promptId.ifEmpty { null }, node, data.optInt("value"), data.optInt("max"))
                "executed" -> Executed(promptId, node.orEmpty(), data.optJSONObject("output") ?: JSONObject())
                "execution_cached" -> ExecutionCached(
                    promptId,
                    data.optJSONArray("nodes")?.let { nodes -> (0 until nodes.length()).map { nodes.optString(it) } }
                        ?: emptyList()
                )
                "execution_success" -> ExecutionSuccess(promptId)
                "execution_error" -> ExecutionError(
                    promptId,
                    data.optString("node_id").ifEmpty { null },
                    data.optString("node_type").ifEmpty { null },
                    data.optString("exception_type").ifEmpty { null },
                    data.optString("exception_message")
                )
                "execution_interrupted" -> ExecutionInterrupted(promptId)
                else -> null
            }
        }

        /**
         * The message of a binary frame: a 4-byte big-endian event type, for previews a 4-byte
         * image format (1 JPEG, 2 PNG), then the image. Null for other events or an undecodable image.
         */
        fun parseBinary(bytes: ByteArray): WebSocketMessage? {
            // At least 9 bytes are needed: the 8 header bytes and one image byte; the first 4 are
            // read big-endian as the event type.
            if (bytes.size <= 8 || ByteBuffer.wrap(bytes, 0, 4).int != EVENT_PREVIEW_IMAGE) return null
            // The format word is skipped, since BitmapFactory recognizes JPEG or PNG from the data
            // itself; an undecodable image gives null.
            return BitmapFactory.decodeByteArray(bytes, 8, bytes.size - 8)?.let { PreviewImage(it) }
        }
    }
}
