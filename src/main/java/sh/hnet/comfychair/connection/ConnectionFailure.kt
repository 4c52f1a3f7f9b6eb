/*
 * Failure kinds shared by connection tests, WebSocket losses and the alert; ConnectionManager
 * retries only NETWORK losses.
 */
package sh.hnet.comfychair.connection

/** Why a connection, request or transfer failed; NONE on success. */
enum class ConnectionFailure {
    NONE,
    NETWORK,
    AUTHENTICATION,
    CERTIFICATE,
    INSECURE_FALLBACK,
    INVALID_SERVER,
    STALLED,
}
