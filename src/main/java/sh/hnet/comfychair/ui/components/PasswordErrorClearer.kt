package sh.hnet.comfychair.ui.components

import kotlinx.coroutines.flow.FlowCollector

/** FlowCollector that clears the password validation error when the password is edited. */
private class PasswordErrorClearer<T>(private val state: ServerFormState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The value is ignored; every emission clears the error, whatever the password is.
        state.passwordError = null
    }
}
