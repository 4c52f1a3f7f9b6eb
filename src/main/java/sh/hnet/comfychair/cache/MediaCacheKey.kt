package sh.hnet.comfychair.cache

import sh.hnet.comfychair.util.Obfuscator

/**
 * Cache key identifying a media file of a prompt.
 *
 * @param promptId Identifier of the prompt.
 * @param filename Filename of media to cache.
 */
data class MediaCacheKey(
    val promptId: String,
    val filename: String
) {
    /**
     * For example, promptId "p1" and filename "img.png" give "p1_img.png".
     */
    val keyString: String get() = "${promptId}_$filename"

    /**
     * Returns a string for logging.
     */
    val logString: String
        get() = "${Obfuscator.promptId(promptId)}/${Obfuscator.filename(filename)}"

    /**
     * Replaces the data class default, which would print promptId and filename as they are.
     */
    override fun toString(): String = logString
}
