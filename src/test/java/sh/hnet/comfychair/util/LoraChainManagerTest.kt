/*
 * Checks that LoraChainManager's edits return changed lists for real changes and hand back the
 * very same list instance when an edit changes nothing, so identity shows whether anything
 * changed.
 */
package sh.hnet.comfychair.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import sh.hnet.comfychair.model.LoraSelection

class LoraChainManagerTest {
    private val chain = listOf(LoraSelection("a"), LoraSelection("b", 0.5f))

    @Test
    fun editsChangeTheChainAndNoOpsKeepTheSameInstance() {
        // "a" is already in the chain and is skipped, so only "c" is appended.
        assertEquals(listOf("a", "b", "c"), LoraChainManager.addLora(chain, listOf("a", "c")).map { it.name })
        assertEquals(listOf(LoraSelection("b", 0.5f)), LoraChainManager.removeLora(chain, 0))
        assertEquals(0.8f, LoraChainManager.updateLoraStrength(chain, 1, 0.8f)[1].strength)
        assertEquals(listOf("b"), LoraChainManager.filterUnavailable(chain, listOf("b")).map { it.name })

        assertSame(chain, LoraChainManager.addLora(chain, emptyList()))
        // Index 5 lies past the two-entry chain, so nothing is removed and the input list comes
        // back.
        assertSame(chain, LoraChainManager.removeLora(chain, 5))
        assertSame(chain, LoraChainManager.updateLoraName(chain, 0, "a"))
        assertSame(chain, LoraChainManager.filterUnavailable(chain, listOf("a", "b")))
    }
}
