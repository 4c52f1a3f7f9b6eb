/*
 * Holds the add/edit server form as Compose state, seeded from an optional server and its stored
 * credentials, and validates it. Snapshots taken at construction let hasChanges detect any edit.
 * validate clears all six error fields, recomputes them from caller-supplied messages and a name
 * check, and returns true only when none is set. buildCredentials then maps the chosen auth type
 * to credentials.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import sh.hnet.comfychair.model.AuthCredentials
import sh.hnet.comfychair.model.AuthType
import sh.hnet.comfychair.model.Server

/**
 * The add/edit server form's state and validation.
 *
 * Error messages are resolved Strings passed in ([ServerFormMessages]) so this
 * stays context-free.
 */
class ServerFormState(
    private val server: Server?,
    existingCredentials: AuthCredentials,
) {
    val isEditMode: Boolean = server != null

    var name by mutableStateOf(server?.name ?: "")
    var hostname by mutableStateOf(server?.hostname ?: "")
    /**
     * A new server starts with port 8188; an existing one shows its port as text.
     */
    var port by mutableStateOf(server?.port?.toString() ?: "8188")
    var authType by mutableStateOf(server?.authType ?: AuthType.NONE)

    /**
     * Credentials of any other kind leave the username empty.
     */
    var username by mutableStateOf((existingCredentials as? AuthCredentials.Basic)?.username ?: "")

    val passwordState = TextFieldState((existingCredentials as? AuthCredentials.Basic)?.password ?: "")
    val tokenState = TextFieldState((existingCredentials as? AuthCredentials.Bearer)?.token ?: "")

    var nameError by mutableStateOf<String?>(null)
    var hostnameError by mutableStateOf<String?>(null)
    var portError by mutableStateOf<String?>(null)
    var usernameError by mutableStateOf<String?>(null)
    var passwordError by mutableStateOf<String?>(null)
    var tokenError by mutableStateOf<String?>(null)

    /**
     * These snapshots read the fields above, so they must stay declared after them, because Kotlin
     * initializes properties in declaration order.
     */
    private val initialName = name
    private val initialHostname = hostname
    private val initialPort = port
    private val initialAuthType = authType
    private val initialUsername = username
    private val initialPassword = passwordState.text.toString()
    private val initialToken = tokenState.text.toString()

    val hasChanges: Boolean
        get() = name != initialName ||
            hostname != initialHostname ||
            port != initialPort ||
            authType != initialAuthType ||
            username != initialUsername ||
            passwordState.text.toString() != initialPassword ||
            tokenState.text.toString() != initialToken

    /** Validate every field and populate the error state. */
    fun validate(messages: ServerFormMessages, isNameTaken: (String, String?) -> Boolean): Boolean {
        // Clear the errors of the previous attempt.
        nameError = null
        hostnameError = null
        portError = null
        usernameError = null
        passwordError = null
        tokenError = null

        val trimmedName = name.trim()
        nameError = when {
            trimmedName.isEmpty() -> messages.required
            // Receives the edited server's id, or null when adding.
            isNameTaken(trimmedName, server?.id) -> messages.nameTaken
            else -> null
        }

        val trimmedHostname = hostname.trim()
        hostnameError = when {
            trimmedHostname.isEmpty() -> messages.required
            !isValidHostname(trimmedHostname) -> messages.invalidHostname
            else -> null
        }

        val trimmedPort = port.trim()
        portError = when {
            trimmedPort.isEmpty() -> messages.required
            // A null from toIntOrNull and an out-of-range number both fail: "abc", "0" and "70000"
            // are invalid, while "8188" passes.
            trimmedPort.toIntOrNull()?.let { it in 1..65535 } != true -> messages.invalidPort
            else -> null
        }

        when (authType) {
            AuthType.BASIC -> {
                if (username.trim().isEmpty()) usernameError = messages.required
                // The password is checked only for emptiness, so spaces count as input, unlike the
                // token's isBlank check.
                if (passwordState.text.isEmpty()) passwordError = messages.required
            }
            AuthType.BEARER -> if (tokenState.text.isBlank()) tokenError = messages.required
            // These types have no credential fields, so their errors stay cleared.
            AuthType.NONE, AuthType.BROWSER -> Unit
        }

        // True only if every error is null, including errors for credentials the chosen type does
        // not use.
        return listOf(nameError, hostnameError, portError, usernameError, passwordError, tokenError)
            .all { it == null }
    }

    fun buildCredentials(): AuthCredentials = when (authType) {
        AuthType.BASIC -> AuthCredentials.Basic(username.trim(), passwordState.text.toString())
        // The token is trimmed, but the password is kept exactly as typed.
        AuthType.BEARER -> AuthCredentials.Bearer(tokenState.text.toString().trim())
        AuthType.NONE -> AuthCredentials.None
        // BROWSER stores no credentials, like NONE.
        AuthType.BROWSER -> AuthCredentials.None
    }

    companion object {
        private val ipAddressPattern = Regex(
            "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$"
        )
        /**
         * Dot-separated labels of letters, digits and hyphens, where a label may not start or end
         * with a hyphen and no trailing dot is allowed.
         */
        private val hostnamePattern = Regex(
            "^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$"
        )

        /**
         * A value passes if either the dotted-quad pattern or the hostname pattern matches.
         */
        fun isValidHostname(value: String): Boolean =
            ipAddressPattern.matches(value) || hostnamePattern.matches(value)
    }
}
