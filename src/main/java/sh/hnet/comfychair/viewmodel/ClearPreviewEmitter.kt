/*
 * Sends the ClearPreviewForResume event to the given handler when invoked.
 */
package sh.hnet.comfychair.viewmodel

internal class ClearPreviewEmitter(private val handler: (GenerationEvent) -> Unit) { suspend operator fun invoke() { handler(GenerationEvent.ClearPreviewForResume) } }
