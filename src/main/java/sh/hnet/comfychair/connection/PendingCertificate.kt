package sh.hnet.comfychair.connection

import java.security.cert.X509Certificate

/**
 * A server certificate that could not be trusted automatically and is waiting on a user decision.
 */
data class PendingCertificate(
    val certificate: X509Certificate,
    val fingerprint: String,
    val issue: CertificateIssue
) {
    /** The certificate's subject common name, for display in the dialog. */
    val subjectName: String
        get() = commonName(certificate.subjectX500Principal.name)

    /** The certificate's issuer common name, for display in the dialog. */
    val issuerName: String
        get() = commonName(certificate.issuerX500Principal.name)

    /**
     * Takes the text after the first "CN=" that starts the DN or follows a comma, up to the next
     * comma. "CN=host.lan,O=Lab" gives "host.lan". With no CN, the whole DN is returned.
     */
    private fun commonName(dn: String): String =
        Regex("(?:^|,)CN=([^,]+)").find(dn)?.groupValues?.get(1) ?: dn
}
