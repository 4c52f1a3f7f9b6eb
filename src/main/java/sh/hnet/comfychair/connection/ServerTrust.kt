package sh.hnet.comfychair.connection

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

/**
 * Trusts a server either through the system trust store and hostname verifier, or through a
 * certificate fingerprint the user has pinned for this host and port. A certificate that fails
 * both is recorded as [pendingCertificate] so the app can ask the user about it.
 */
class ServerTrust(
    private val hostname: String,
    private val port: Int,
    private val store: ServerTrustStore?
) {
    /** The most recently rejected certificate, for the certificate dialog to show. */
    @Volatile
    var pendingCertificate: PendingCertificate? = null
        /**
         * Only reject() and clearPending() change this. It is volatile so a value written during a
         * handshake is seen by whichever thread reads it.
         */
        private set

    /**
     * Clear the recorded rejection, e.g. once the user has decided how to proceed.
     */
    fun clearPending() {
        pendingCertificate = null
    }

    /**
     * A null KeyStore makes the factory use the platform's default trust anchors.
     */
    private val systemTrustManager: X509TrustManager = run {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(null as KeyStore?)
        tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    private val systemHostnameVerifier: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

    private fun isPinned(certificate: X509Certificate): Boolean =
        store != null && store.isPinned(hostname, port, certificate)

    private fun reject(certificate: X509Certificate) {
        val certFingerprint = ServerTrustStore.fingerprint(certificate)
        val pinned = store?.getPinnedFingerprint(hostname, port)
        // CHANGED only when this endpoint already has a different fingerprint pinned. No pin, or
        // no store, gives UNTRUSTED.
        val issue = if (pinned != null && pinned != certFingerprint) {
            CertificateIssue.CHANGED
        } else {
            CertificateIssue.UNTRUSTED
        }
        pendingCertificate = PendingCertificate(certificate, certFingerprint, issue)
    }

    private val trustManager: X509TrustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            systemTrustManager.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // chain[0] is the leaf. An empty chain is refused before indexing and records nothing.
            if (chain.isNullOrEmpty()) throw CertificateException("Empty certificate chain")
            val certificate = chain[0]
            // A pinned leaf certificate is trusted outright.
            if (isPinned(certificate)) return
            try {
                systemTrustManager.checkServerTrusted(chain, authType)
            } catch (e: CertificateException) {
                // Record the certificate first, then rethrow, so the handshake still fails while
                // the dialog has something to show.
                reject(certificate)
                throw e
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> =
            systemTrustManager.acceptedIssuers
    }

    private val hostnameVerifier = HostnameVerifier { host, session ->
        // A pinned leaf passes; otherwise the system verifier decides and a failure is recorded.
        val cert = session.peerCertificates.firstOrNull() as? X509Certificate ?: return@HostnameVerifier false
        // The pin is checked first, so a pinned leaf skips hostname matching. reject() runs only
        // when both checks fail.
        isPinned(cert) || systemHostnameVerifier.verify(host, session) || run {
            reject(cert)
            false
        }
    }

    /**
     * Apply this trust manager and hostname verifier to [builder].
     */
    fun configure(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        val sslContext = SSLContext.getInstance("TLS")
        // This same trustManager instance is also given to sslSocketFactory below, so both refer
        // to one manager.
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
        return builder
            .sslSocketFactory(sslContext.socketFactory, trustManager)
            .hostnameVerifier(hostnameVerifier)
    }
}
