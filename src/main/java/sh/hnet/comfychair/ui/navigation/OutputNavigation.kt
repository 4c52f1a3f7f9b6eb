package sh.hnet.comfychair.ui.navigation

import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.navigation.NavController
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import sh.hnet.comfychair.R
import sh.hnet.comfychair.navigation.MainRoute
import sh.hnet.comfychair.navigation.SettingsRoute

/** Routes whose bottom-nav item was selected again. Defaults to an empty flow. */
val LocalTabReselects = staticCompositionLocalOf<Flow<MainRoute>> { emptyFlow() }

/** Switches to a top-level screen. Defaults to a no-op. */
val LocalScreenNavigator = staticCompositionLocalOf<(MainRoute) -> Unit> { {} }

/** The generation sources under this tab, in display order. */
val OutputTab.sources: List<ScreenSource>
    get() = when (this) {
        // List order is the display order, and outputTab returns the first tab listing a route, so
        // a route listed under two tabs resolves to the earlier one.
        OutputTab.IMAGE -> listOf(
            ScreenSource(R.string.label_source_text, MainRoute.TextToImage),
            ScreenSource(R.string.label_source_image, MainRoute.ImageToImage),
        )
        OutputTab.VIDEO -> listOf(
            ScreenSource(R.string.label_source_text, MainRoute.TextToVideo),
            ScreenSource(R.string.label_source_image, MainRoute.ImageToVideo),
            ScreenSource(R.string.label_source_video, MainRoute.VideoToVideo),
        )
    }

/** The tab owning this screen, or null for non-generation screens (Gallery, Settings). */
val MainRoute.outputTab: OutputTab?
    get() = OutputTab.entries.firstOrNull { tab ->
        tab.sources.any { it.route == this }
    }

/** The [MainRoute] for a nav route string; unknown routes resolve to null. */
fun mainRouteOf(route: String?): MainRoute? = when (route) {
    // Gallery and Settings resolve here but belong to no tab's sources, so their outputTab is
    // null.
    MainRoute.TextToImage.route -> MainRoute.TextToImage
    MainRoute.ImageToImage.route -> MainRoute.ImageToImage
    MainRoute.TextToVideo.route -> MainRoute.TextToVideo
    MainRoute.ImageToVideo.route -> MainRoute.ImageToVideo
    MainRoute.VideoToVideo.route -> MainRoute.VideoToVideo
    MainRoute.Gallery.route -> MainRoute.Gallery
    MainRoute.Settings.route -> MainRoute.Settings
    else -> null
}

/** The screen owning a generation [ownerId], or null if no screen matches. */
fun routeForOwner(ownerId: String?): MainRoute? = when (ownerId) {
    "TEXT_TO_IMAGE" -> MainRoute.TextToImage
    "IMAGE_TO_IMAGE" -> MainRoute.ImageToImage
    "TEXT_TO_VIDEO" -> MainRoute.TextToVideo
    "IMAGE_TO_VIDEO" -> MainRoute.ImageToVideo
    "VIDEO_TO_VIDEO" -> MainRoute.VideoToVideo
    else -> null
}

/** Whether [route] is the Settings screen or one of its sub-pages. */
fun isSettingsRoute(route: String?): Boolean =
    route == MainRoute.Settings.route || SettingsRoute.all.any { it.route == route }

/** Navigates to [route], reusing it when it is already on top. */
fun NavController.navigateToScreen(route: MainRoute) {
    navigate(route.route) {
        launchSingleTop = true
    }
}

/**
 * Re-enters [route] as a fresh entry, replacing any existing one. For Settings, open sub-pages are
 * popped first until the Settings root is on top.
 */
fun NavController.reopenScreen(route: MainRoute) {
    if (route == MainRoute.Settings) {
        while (
            isSettingsRoute(currentDestination?.route) &&
            currentDestination?.route != MainRoute.Settings.route
        ) {
            // popBackStack returns false when nothing could be popped; breaking then stops the
            // loop from spinning forever on an unchanged destination.
            if (!popBackStack()) break
        }
    }
    navigate(route.route) {
        // Popping the existing entry for this route, inclusive, means the navigate call below adds
        // a new entry rather than reusing the old one.
        popUpTo(route.route) { inclusive = true }
        launchSingleTop = true
    }
}

/** Animates the top app bar back to fully expanded, then resets its content offset. */
suspend fun TopAppBarScrollBehavior.expandAnimated() {
    androidx.compose.animation.core.animate(
        initialValue = state.heightOffset,
        targetValue = 0f,
    ) { value, _ ->
        state.heightOffset = value
    }
    // Resets the content offset only once the height animation has finished, for example after
    // heightOffset has gone from -64 to 0.
    state.contentOffset = 0f
}
