package sh.hnet.comfychair.ui.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.ui.unit.IntOffset

/**
 * The three screen-transition tiers:
 * - tab ↔ tab: fade + scale;
 * - source ↔ source within the same tab: plain fade;
 * - within Settings: horizontal slide, direction depending on back navigation.
 * [kind] picks the tier from the routes left and entered.
 */
internal class ScreenTransitions(
    private val fastFade: FiniteAnimationSpec<Float>,
    private val fade: FiniteAnimationSpec<Float>,
    private val scale: FiniteAnimationSpec<Float>,
    private val slide: FiniteAnimationSpec<IntOffset>,
    private val axisOffsetPx: Int,
) {
    /** When true, every transition uses the tab tier regardless of the routes involved. */
    var reopening: Boolean = false

    private enum class Kind { TAB, SOURCE, AXIS }

    private fun kind(from: String?, to: String?): Kind {
        // Checked before any route comparison, so reopening a Settings page or a same-tab source
        // still gets fade and scale.
        if (reopening) return Kind.TAB
        val fromRoute = mainRouteOf(from)
        val toRoute = mainRouteOf(to)
        // Settings is tested first. SOURCE needs a non-null tab on the departing route, so two
        // routes with no tab fall through to TAB instead of matching on null == null.
        return when {
            // Moving between Settings pages.
            isSettingsRoute(from) && isSettingsRoute(to) -> Kind.AXIS
            // Another source of the same tab.
            fromRoute?.outputTab != null && fromRoute.outputTab == toRoute?.outputTab -> Kind.SOURCE
            else -> Kind.TAB
        }
    }

    fun enter(from: String?, to: String?, back: Boolean): EnterTransition =
        when (kind(from, to)) {
            // Scales up from 92% to full size while fading in.
            Kind.TAB -> fadeIn(fade) + scaleIn(scale, initialScale = 0.92f)
            Kind.SOURCE -> fadeIn(fastFade)
            // The entering page slides in from the opposite side of the departing one (see [exit]).
            Kind.AXIS -> slideInHorizontally(slide) { if (back) -axisOffsetPx else axisOffsetPx } + fadeIn(fade)
        }

    fun exit(from: String?, to: String?, back: Boolean): ExitTransition =
        when (kind(from, to)) {
            Kind.TAB, Kind.SOURCE -> fadeOut(fastFade)
            // Going forward, this page leaves toward negative x while the new one enters from
            // positive x. Going back, both directions flip.
            Kind.AXIS -> slideOutHorizontally(slide) { if (back) axisOffsetPx else -axisOffsetPx } + fadeOut(fastFade)
        }
}
