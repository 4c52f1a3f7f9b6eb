/*
 * Invoking it passes the stored completion event to the handler.
 */
package sh.hnet.comfychair.viewmodel

internal class CompletionEmitter(private val handler: (GenerationEvent) -> Unit, private val completion: GenerationEvent) { suspend operator fun invoke() { handler(completion) } }
