/*
 * Classifies the result of a certificate check, with NONE for no issue.
 */
package sh.hnet.comfychair.connection

/** What is wrong with a server certificate: not trusted at all, or different from the pinned one. */
enum class CertificateIssue {
    NONE,
    UNTRUSTED,
    CHANGED,
}
