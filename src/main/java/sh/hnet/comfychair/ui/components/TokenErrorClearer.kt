package sh.hnet.comfychair.ui.components

import kotlinx.coroutines.flow.FlowCollector

/** FlowCollector that clears the token validation error when the token is edited. */
private class TokenErrorClearer<T>(private val state: ServerFormState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The value is ignored; every emission clears the error, whatever the token is.
        state.tokenError = null
    }
}
