package sh.hnet.comfychair.util

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

/**
 * UUID generation utilities for creating consistent and random identifiers.
 */
object UuidUtils {
    /**
     * Generate a deterministic UUID from a string seed using SHA-256 hash.
     * The same input string always generates the same UUID.
     *
     * @param seed The string to hash (e.g., "ServerName|192.168.1.100")
     * @return A deterministic UUID string
     */
    @Throws(NoSuchAlgorithmException::class)
    fun generateDeterministicId(seed: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(seed.toByteArray(StandardCharsets.UTF_8))

        // This takes the first 8 hash bytes, big-endian; the 0xFF mask stops negative bytes from
        // sign-extending over earlier ones.
        val mostSigBits = hash.slice(0..7).fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xFF) }
        val leastSigBits = hash.slice(8..15).fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xFF) }

        // No version or variant bits are set, so all bits come straight from the hash.
        return UUID(mostSigBits, leastSigBits).toString()
    }

    /**
     * Generate a random UUID.
     * Uses standard UUID v4 generation.
     *
     * @return A random UUID string
     */
    fun generateRandomId(): String = UUID.randomUUID().toString()

    /**
     * Deterministic content-addressed upload filename: the prefix, the hex of the first
     * 16 bytes of the SHA-256 over [bytes], and the extension. Identical bytes always map
     * to the same name.
     */
    fun contentUploadFilename(prefix: String, bytes: ByteArray, extension: String = "png"): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // 16 bytes give 32 lowercase hex characters.
        val hex = digest.take(16).joinToString("") { "%02x".format(it) }
        // With INPAINT_PREFIX as prefix, the result matches isWorkFile's upload check.
        return "${prefix}_$hex.$extension"
    }
}
