package sh.hnet.comfychair.storage

import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import kotlin.text.Charsets

/**
 * Name-bound AES-GCM sealer for single secret values.
 *
 * Stored form: Base64(iv || ciphertext || tag) with a fresh 12-byte IV.
 * The secret's NAME is bound as AES-GCM associated data: a value copied
 * to another name fails authentication.
 *
 * Without a key, or on any error, seal and open return null rather than
 * throwing.
 *
 * Key access is injected (lazy).
 */
class SecretCodec(private val key: () -> SecretKey?) {

    /** Encrypts [value] into a self-contained stored token, or null if no key or on error. */
    fun seal(name: String, value: String): String? {
        return runCatching {
            val k = key() ?: return null
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, k)
            cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
            // open always reads a 12-byte IV, so a token sealed with any other IV size could never
            // be opened.
            if (cipher.iv.size != IV_SIZE) return null
            val box = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            // The IV is prepended for open: a 5-byte value gives 12 + 5 + 16 tag = 33 bytes, or 44
            // Base64 characters.
            Base64.getEncoder().encodeToString(cipher.iv + box)
        }.getOrNull()
    }

    /** Decrypts a stored token. Null if no key, malformed input, or failed authentication. */
    fun open(name: String, stored: String): String? {
        return runCatching {
            val k = key() ?: return null
            val raw = Base64.getDecoder().decode(stored)
            // Needs bytes past the IV; a remainder shorter than the tag still fails in doFinal and
            // yields null.
            if (raw.size <= IV_SIZE) return null
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(TAG_BITS, raw, 0, IV_SIZE))
            cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
            val box = raw.copyOfRange(IV_SIZE, raw.size)
            cipher.doFinal(box).toString(Charsets.UTF_8)
        }.getOrNull()
    }

    companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_SIZE = 12
        private const val TAG_BITS = 128
    }
}
