/*
 * Models the four credential shapes a connection can carry, from none to cookies.
 */
package sh.hnet.comfychair.model

sealed class AuthCredentials {
    data object None : AuthCredentials()
    data class Basic(val username: String, val password: String) : AuthCredentials()
    data class Bearer(val token: String) : AuthCredentials()
    data class Cookie(val cookies: String) : AuthCredentials()
}
