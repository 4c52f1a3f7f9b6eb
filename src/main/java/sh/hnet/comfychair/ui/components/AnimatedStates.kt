package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import sh.hnet.comfychair.workflow.RenderedGroup
import sh.hnet.comfychair.workflow.WorkflowEdge
import sh.hnet.comfychair.workflow.WorkflowNode
import sh.hnet.comfychair.workflow.WorkflowNote

/**
 * The canvas's animated copy of one node: position and opacity, the data last drawn, and whether it
 * is fading out after removal. Copies share the Animatables, so running animations carry on.
 */
data class AnimatedNodeState(
    val x: Animatable<Float, AnimationVector1D>,
    val y: Animatable<Float, AnimationVector1D>,
    val alpha: Animatable<Float, AnimationVector1D>,
    var nodeData: WorkflowNode?,
    var isFadingOut: Boolean = false,
)

/** The animated copy of one note. */
data class AnimatedNoteState(
    val x: Animatable<Float, AnimationVector1D>,
    val y: Animatable<Float, AnimationVector1D>,
    val alpha: Animatable<Float, AnimationVector1D>,
    var noteData: WorkflowNote?,
    var isFadingOut: Boolean = false,
)

/** The animated frame of one group. */
data class AnimatedGroupState(
    val x: Animatable<Float, AnimationVector1D>,
    val y: Animatable<Float, AnimationVector1D>,
    val width: Animatable<Float, AnimationVector1D>,
    val height: Animatable<Float, AnimationVector1D>,
    val alpha: Animatable<Float, AnimationVector1D>,
    var groupData: RenderedGroup?,
    var isFadingOut: Boolean = false,
)

/** The animated opacity of one wire. */
data class AnimatedEdgeState(
    val alpha: Animatable<Float, AnimationVector1D>,
    var edgeData: WorkflowEdge?,
    var isFadingOut: Boolean = false,
)
