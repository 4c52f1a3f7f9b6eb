package sh.hnet.comfychair.viewmodel

// Delivers a single event to the registered handler.
internal class DispatchEventEmitter(private val handler: (GenerationEvent) -> Unit, private val event: GenerationEvent) { suspend operator fun invoke() { handler(event) } }
