package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing

/** The Material standard easing curve, for the viewer's settle, close and flight animations. */
val standardEasing: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
