/*
 * Describes a saved server; create assigns a random UUID string as id, while the constructor keeps
 * whatever id it is given.
 */
package sh.hnet.comfychair.model

import java.util.UUID

/** A saved ComfyUI server. Its credentials live apart, in CredentialStorage, under [id]. */
data class Server(
    val id: String,
    val name: String,
    val hostname: String,
    val port: Int,
    val authType: AuthType = AuthType.NONE
) {
    companion object {
        /** A new server with a fresh id. */
        fun create(name: String, hostname: String, port: Int, authType: AuthType = AuthType.NONE): Server =
            Server(UUID.randomUUID().toString(), name, hostname, port, authType)
    }
}
