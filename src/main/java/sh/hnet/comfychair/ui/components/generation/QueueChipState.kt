/*
 * Models a queue chip as connecting, offline, or carrying two integer counts.
 */
package sh.hnet.comfychair.ui.components.generation

sealed interface QueueChipState {
    data object Connecting : QueueChipState
    data class Counts(val own: Int, val others: Int) : QueueChipState
    data object Offline : QueueChipState
}
