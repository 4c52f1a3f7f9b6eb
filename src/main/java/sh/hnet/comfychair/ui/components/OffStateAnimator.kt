package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bridges the bypassed node ids [bypassedIds] and the per-node
 * bypass-toggle [offStates] animations: for every node id present in either collection,
 * creates a fresh [Animatable] at its target value if missing, or animates it to the
 * target value with [offSpec] when it's being toggled. The caller passes its coroutine
 * scope so newly launched animations use it.
 */
internal class OffStateAnimator(
    private val bypassedIds: HashSet<String>,
    private val offStates: SnapshotStateMap<String, Animatable<Float, AnimationVector1D>>,
    private val offSpec: FiniteAnimationSpec<Float>
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // The union also visits ids that are no longer bypassed, so they animate back to 0;
        // entries are never removed.
        val allIds = bypassedIds + offStates.keys
        for (id in allIds) {
            val targetValue = if (id in bypassedIds) 1f else 0f
            val anim = offStates[id]
            if (anim == null) {
                // A new entry starts at its target, so a node appearing for the first time does
                // not animate.
                offStates[id] = Animatable(targetValue)
            } else if (anim.targetValue != targetValue) {
                // The targetValue check stops repeat calls from relaunching a running animation;
                // launch lets nodes animate together.
                coroutineScope.launch { anim.animateTo(targetValue, offSpec) }
            }
        }
    }
}
