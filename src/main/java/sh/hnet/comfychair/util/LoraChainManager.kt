/*
 * Pure functions that take a chain of LoRA selections and return the edited chain, never mutating
 * their input. Edits with an index outside the list, and edits that change nothing, return the
 * input instance itself. Callers can therefore detect "no change" by identity.
 */
package sh.hnet.comfychair.util

import sh.hnet.comfychair.model.LoraSelection

/**
 * Edits of a LoRA chain. Each returns the very same list instance when nothing changes, which the
 * view models take as "no change".
 */
object LoraChainManager {

    /** Appends the first available LoRA not yet in the chain (else the first available) at full strength. */
    fun addLora(chain: List<LoraSelection>, available: List<String>): List<LoraSelection> {
        // With available [a, b] and a chain naming a, b is added. With both already named, a is
        // added again. With nothing available, the chain comes back unchanged.
        val name = available.firstOrNull { name -> chain.none { it.name == name } } ?: available.firstOrNull()
            ?: return chain
        return chain + LoraSelection(name)
    }

    /**
     * An out-of-range index returns the same instance; otherwise the result is a new list one
     * entry shorter.
     */
    fun removeLora(chain: List<LoraSelection>, index: Int): List<LoraSelection> =
        if (index in chain.indices) chain.filterIndexed { i, _ -> i != index } else chain

    fun updateLoraName(chain: List<LoraSelection>, index: Int, name: String): List<LoraSelection> =
        update(chain, index) { it.copy(name = name) }

    fun updateLoraStrength(chain: List<LoraSelection>, index: Int, strength: Float): List<LoraSelection> =
        update(chain, index) { it.copy(strength = strength) }

    /** Drops the LoRAs that [available] doesn't list. */
    fun filterUnavailable(chain: List<LoraSelection>, available: List<String>): List<LoraSelection> =
        if (chain.all { it.name in available }) chain else chain.filter { it.name in available }

    /**
     * Shared by the name and strength edits. It copies the list only when the changed entry
     * differs by equals, so setting the same strength again returns the original list.
     */
    private fun update(
        chain: List<LoraSelection>,
        index: Int,
        change: (LoraSelection) -> LoraSelection,
    ): List<LoraSelection> {
        val old = chain.getOrNull(index) ?: return chain
        val new = change(old)
        return if (new == old) chain else chain.toMutableList().also { it[index] = new }
    }
}
