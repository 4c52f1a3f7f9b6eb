package sh.hnet.comfychair.connection

import android.content.Context
import android.content.SharedPreferences

import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Locale

/**
 * Persists user-accepted ("pinned") server certificates and the protocol detected per
 * endpoint, keyed by host and port.
 *
 * A certificate counts as pinned only when its fingerprint matches the stored value exactly.
 */
class ServerTrustStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The fingerprint pinned for [host]:[port], or null if none has been accepted. */
    fun getPinnedFingerprint(host: String, port: Int): String? =
        prefs.getString(KEY_PIN_PREFIX + endpointKey(host, port), null)

    /** Record [fingerprint] as the accepted certificate for [host]:[port]. */
    fun pinFingerprint(host: String, port: Int, fingerprint: String) {
        // apply() updates the in-memory value at once and writes to disk in the background.
        prefs.edit().putString(KEY_PIN_PREFIX + endpointKey(host, port), fingerprint).apply()
    }

    /** Whether [certificate] exactly matches the pinned fingerprint for [host]:[port]. */
    fun isPinned(host: String, port: Int, certificate: X509Certificate): Boolean =
        getPinnedFingerprint(host, port) == fingerprint(certificate)

    /** The protocol stored for the endpoint, or null if not yet known. */
    fun getProtocol(host: String, port: Int): String? =
        prefs.getString(KEY_PROTOCOL_PREFIX + endpointKey(host, port), null)

    /** Persist the protocol for the endpoint. */
    fun setProtocol(host: String, port: Int, protocol: String) {
        prefs.edit().putString(KEY_PROTOCOL_PREFIX + endpointKey(host, port), protocol).apply()
    }

    companion object {
        private const val PREFS_NAME = "ServerTrustPrefs"
        private const val KEY_PIN_PREFIX = "pin_"
        private const val KEY_PROTOCOL_PREFIX = "protocol_"

        /**
         * The host is lowercased so "Host" and "host" share entries, and the port keeps endpoints
         * apart. "Host", 8188 gives "host:8188", stored as "pin_host:8188".
         */
        private fun endpointKey(host: String, port: Int): String =
            "${host.lowercase()}:$port"

        /** Colon-separated uppercase SHA-256 fingerprint of [certificate]. */
        fun fingerprint(certificate: X509Certificate): String {
            // The digest covers the whole DER encoding, so any reissued certificate gets a new
            // fingerprint.
            val digest = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
            // Each byte becomes two uppercase hex digits, with negative bytes shown unsigned (-1
            // gives "FF"). 32 bytes give 95 characters.
            return digest.joinToString(":") { "%02X".format(Locale.ROOT, it) }
        }
    }
}
