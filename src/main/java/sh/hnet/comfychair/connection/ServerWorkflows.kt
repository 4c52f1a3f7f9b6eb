/*
 * Lists and downloads workflow JSON files kept under the workflows folder of a ComfyUI server's
 * user data. list probes /users first, then fetches the recursive listing and turns it through
 * parseList into ServerWorkflow entries, newest first. download rechecks the entry's path, fetches
 * the file under a size cap and accepts it only if workflowProblem finds nothing. Both map each
 * client outcome onto their own sealed results, with describe supplying error details; the object
 * keeps no mutable state, so calls need no order.
 */
package sh.hnet.comfychair.connection

import android.net.Uri
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import sh.hnet.comfychair.ComfyUIClient
import sh.hnet.comfychair.util.DebugLogger

/**
 * Client side of ComfyUI's /userdata workflow endpoints: listing
 * workflow files and fetching one's JSON over [ComfyUIClient].
 *
 * Multi-user servers (detected via /users) are reported as
 * [ListResult.MultiUser] instead of being listed.
 */
object ServerWorkflows {

    private const val TAG = "ServerWorkflows"
    private const val FOLDER = "workflows"

    /** Largest workflow JSON that [download] will fetch. */
    const val MAX_BYTES = 8L * 1024 * 1024

    /**
     * Caps both the /users probe and the listing response.
     */
    private const val MAX_LIST_BYTES = 4L * 1024 * 1024

    sealed interface ListResult {
        data class Ok(val workflows: List<ServerWorkflow>) : ListResult
        data object MultiUser : ListResult
        data class Failed(val details: String?) : ListResult
    }

    sealed interface DownloadResult {
        data class Ok(val json: String) : DownloadResult
        /**
         * Returned only when the client itself reports the body as over MAX_BYTES.
         */
        data object TooLarge : DownloadResult
        data class NotWorkflow(val details: String?) : DownloadResult
        data class Failed(val details: String?) : DownloadResult
    }

    suspend fun list(client: ComfyUIClient): ListResult {
        // Multi-user servers are refused before listing; a 404 from /users
        // means a single-user server.
        when (val users = client.getText("/users", MAX_LIST_BYTES)) {
            is ComfyUIClient.TextResult.Ok -> if (isMultiUser(users.text)) return ListResult.MultiUser
            is ComfyUIClient.TextResult.HttpError ->
                if (users.code == 404) Unit else return ListResult.Failed(describe(users))
            else -> return ListResult.Failed(describe(users))
        }
        // full_info gives sizes and modification times in the same
        // response.
        return when (
            val listing =
                client.getText(
                    "/userdata?dir=$FOLDER&recurse=true&split=false&full_info=true",
                    MAX_LIST_BYTES,
                )
        ) {
            is ComfyUIClient.TextResult.Ok ->
                try {
                    ListResult.Ok(parseList(listing.text))
                } catch (e: Exception) {
                    DebugLogger.w(TAG, "Unexpected workflow list")
                    ListResult.Failed(e.message)
                }
            // A 404 here is treated as an empty workflow folder.
            is ComfyUIClient.TextResult.HttpError ->
                if (listing.code == 404) ListResult.Ok(emptyList()) else ListResult.Failed(describe(listing))
            else -> ListResult.Failed(describe(listing))
        }
    }

    suspend fun download(
        client: ComfyUIClient,
        workflow: ServerWorkflow,
    ): DownloadResult {
        // The path is checked again because a caller may pass any ServerWorkflow, not only one
        // built by parseList.
        if (!isSafePath(workflow.path)) return DownloadResult.NotWorkflow(null)

        when (
            val text =
                client.getText(
                    "/userdata/${Uri.encode("$FOLDER/${workflow.path}")}",
                    MAX_BYTES,
                )
        ) {
            is ComfyUIClient.TextResult.Ok -> {
                val problem = workflowProblem(text.text)
                // The body is returned as fetched; validation never rewrites it.
                return if (problem == null) DownloadResult.Ok(text.text) else DownloadResult.NotWorkflow(problem)
            }
            ComfyUIClient.TextResult.TooLarge -> return DownloadResult.TooLarge
            else -> return DownloadResult.Failed(describe(text))
        }
    }

    /**
     * Any JSON object with a "users" key counts, whatever its value; invalid JSON or a non-object
     * gives false.
     */
    internal fun isMultiUser(usersJson: String): Boolean =
        runCatching { JSONObject(usersJson).has("users") }.getOrDefault(false)

    @Throws(JSONException::class)
    internal fun parseList(listJson: String): List<ServerWorkflow> {
        // A top-level value that is not an array throws, and list turns that into Failed.
        val array = JSONArray(listJson)
        return (0 until array.length())
            .mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                // Backslashes are normalised first, so "sub\a.json" becomes "sub/a.json" and
                // passes isSafePath.
                val path = item.optString("path").replace('\\', '/')
                // Non-JSON files and unsafe paths are dropped silently.
                if (!path.endsWith(".json", ignoreCase = true) || !isSafePath(path)) return@mapNotNull null
                ServerWorkflow(
                    path = path,
                    size = item.optLong("size", 0L),
                    modified = item.optDouble("modified", 0.0).toLong(),
                )
            }.sortedByDescending { it.modified }
    }

    // Rejects blank or absolute paths, backslashes, NULs and empty,
    // "." or ".." segments.
    internal fun isSafePath(path: String): Boolean {
        if (path.isBlank() || path.startsWith("/") || path.contains('\\') || path.contains('\u0000')) {
            return false
        }
        // Empty segments catch doubled and trailing slashes: "a//b.json" splits into "a", "",
        // "b.json" and is rejected.
        return path.split('/').none { it.isEmpty() || it == "." || it == ".." }
    }

    // Accepts graphs with a nodes array, or API-format graphs where every
    // entry has a class_type; otherwise returns the problem found.
    internal fun workflowProblem(text: String): String? {
        // For text that is not a JSON object, the parser's message becomes the reported problem.
        val root = try { JSONObject(text) } catch (e: Exception) { return e.message }
        val nodes = root.optJSONArray("nodes")
        // Only the presence of the array is checked; its contents are not.
        if (nodes != null) return null
        // An empty object {} fails the length check and yields "No nodes", since all would be true
        // on no keys.
        val isApiGraph =
            root.length() > 0 &&
                root.keys().asSequence().all {
                    root.optJSONObject(it)?.has("class_type") == true
                }
        return if (isApiGraph) null else "No nodes"
    }

    private fun describe(result: ComfyUIClient.TextResult): String? =
        when (result) {
            is ComfyUIClient.TextResult.HttpError -> "HTTP ${result.code}"
            is ComfyUIClient.TextResult.Failed -> result.message
            // These outcomes carry no detail, so Failed gets null.
            ComfyUIClient.TextResult.TooLarge, is ComfyUIClient.TextResult.Ok -> null
        }
}
