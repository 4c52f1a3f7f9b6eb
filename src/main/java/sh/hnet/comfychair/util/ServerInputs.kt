package sh.hnet.comfychair.util

import org.json.JSONArray
import org.json.JSONObject

import sh.hnet.comfychair.ComfyUIClient

/**
 * The server's input directory, whatever it contains. Listing goes through the
 * `internal/files/input` endpoint when available, falling back to stock ComfyUI's
 * LoadImage/LoadVideo `object_info` widget options.
 *
 * [isWorkFile] names inpaint/mask-editor working files that are never offered as input
 * choices by [list].
 */
object ServerInputs {
    const val TYPE = "input"
    const val INPAINT_PREFIX = "inpaint_source"
    private const val MASK_EDITOR_PREFIX = "clipspace"

    /**
     * Entries must stay lowercase, because names are matched by lowercasing their text after the
     * last dot.
     */
    private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "webp", "bmp", "gif", "tif", "tiff")
    private val VIDEO_EXTENSIONS = setOf("mp4", "webm", "mov", "mkv", "avi", "m4v")

    /**
     * Response size cap (4 MiB) for both listing requests, enforced via
     * [ComfyUIClient.getText]. A response exceeding it counts as a failed listing.
     */
    private const val MAX_LIST_BYTES = 4L * 1024 * 1024

    /**
     * name is the path relative to the input directory; with no '/' the subfolder is empty.
     */
    data class File(val name: String) {
        // Path helpers: "clipspace/foo.png" splits into subfolder "clipspace" and filename "foo.png".
        val subfolder: String get() = name.substringBeforeLast('/', "")
        val filename: String get() = name.substringAfterLast('/')
    }

    /**
     * Result of [list]. A fetch that doesn't return a usable listing is a [Failed], not an
     * empty directory. [details] is `null` when the response was too large or could not
     * be parsed.
     */
    sealed interface ListResult {
        data class Ok(val files: List<File>) : ListResult
        data class Failed(val details: String?) : ListResult
    }

    /**
     * A name without a dot is compared as a whole.
     */
    fun isVideoName(name: String): Boolean =
        name.substringAfterLast('.').lowercase() in VIDEO_EXTENSIONS

    /**
     * Inpaint/mask-editor working files that may linger in [TYPE]'s directory: uploads
     * carrying [INPAINT_PREFIX], and mask-editor copies under "clipspace/" or named
     * "clipspace-*". Client-side name check only.
     */
    internal fun isWorkFile(name: String): Boolean =
        name.startsWith("${INPAINT_PREFIX}_") ||
        name.startsWith("$MASK_EDITOR_PREFIX/") ||
        name.substringAfterLast('/').startsWith("$MASK_EDITOR_PREFIX-")

    suspend fun list(client: ComfyUIClient, video: Boolean): ListResult {
        val accepted = if (video) VIDEO_EXTENSIONS else IMAGE_EXTENSIONS
        // The extension filter runs before the work-file filter, and both keep the incoming order.
        fun listAccepted(names: List<String>) =
            names
                .filter { it.substringAfterLast('.').lowercase() in accepted }
                .filterNot(::isWorkFile)
                .map(::File)

        when (val result = client.getText("/internal/files/input", MAX_LIST_BYTES)) {
            is ComfyUIClient.TextResult.Ok -> {
                val names = parseListing(result.text)
                // An empty array is a real empty directory and yields Ok, not Failed.
                if (names != null) return ListResult.Ok(listAccepted(names))
                // else: malformed JSON — fall through to the object_info fallback below
            }
            else -> Unit  // HttpError / TooLarge / Failed: same fallback
        }
        val node = if (video) "LoadVideo" else "LoadImage"
        val widget = if (video) "file" else "image"
        // Widget options are sorted in reverse order here; the listing endpoint's order is kept as
        // returned.
        return when (val objectInfo = client.getText("/object_info/$node", MAX_LIST_BYTES)) {
            is ComfyUIClient.TextResult.Ok ->
                parseOptions(objectInfo.text, node, widget)
                    ?.sortedDescending()?.let { ListResult.Ok(listAccepted(it)) }
                    ?: ListResult.Failed(null)  // unparseable /object_info
            is ComfyUIClient.TextResult.HttpError -> ListResult.Failed("HTTP ${objectInfo.code}")
            is ComfyUIClient.TextResult.TooLarge -> ListResult.Failed(null)
            is ComfyUIClient.TextResult.Failed -> ListResult.Failed(objectInfo.message)
        }
    }

    /** Parses the `internal/files/input` listing, stripping " [input]" markers from names.
     *  Returns null for malformed JSON. */
    internal fun parseListing(text: String): List<String>? = try {
        // A top-level value that isn't an array throws, which returns null.
        val array = JSONArray(text)
        (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotEmpty)?.removeSuffix(" [input]") }
    } catch (_: Exception) {
        null
    }  // malformed server response

    /** Reads the option values of [node]'s [input] widget from an `object_info` response,
     *  looking in "required" first, then "optional". Returns null if they can't be found. */
    internal fun parseOptions(text: String, node: String, input: String): List<String>? = try {
        val inputSpecs = JSONObject(text).getJSONObject(node).getJSONObject("input")
        // !! throws when the widget is in neither section, and the catch turns that into null.
        val spec = (inputSpecs.optJSONObject("required")?.optJSONArray(input)
            ?: inputSpecs.optJSONObject("optional")?.optJSONArray(input))!!
        // Two spec shapes are accepted: the options array as element 0, or an object at element 1
        // holding "options".
        val values = (spec.opt(0) as? JSONArray) ?: spec.optJSONObject(1)?.optJSONArray("options")
        values?.let { array -> (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotEmpty) } }
    } catch (_: Exception) {
        null
    }
}
