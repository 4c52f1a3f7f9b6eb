/*
 * Draws a bottom bar with four items: image output, video output, gallery and settings. The item
 * that matches the current back-stack destination is highlighted. MainNavigationBar reads the
 * current route and output tab from the nav controller, then builds each item through TabItem.
 * TabItem picks a filled or outlined icon, draws a count badge or a dot, and mirrors that badge as
 * a state description. Tapping an unselected item navigates to it, while tapping the selected item
 * runs its reselect action: showFirstSource for output tabs, onReopen for gallery and settings.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.ShortNavigationBar
import androidx.compose.material3.ShortNavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import sh.hnet.comfychair.R
import sh.hnet.comfychair.navigation.MainRoute
import sh.hnet.comfychair.ui.navigation.OutputTab
import sh.hnet.comfychair.ui.navigation.outputTab
import sh.hnet.comfychair.ui.navigation.sources
import sh.hnet.comfychair.ui.navigation.isSettingsRoute
import sh.hnet.comfychair.ui.navigation.mainRouteOf
import sh.hnet.comfychair.ui.navigation.navigateToScreen

/**
 * Bottom navigation for the four main destinations.
 */
@Composable
fun MainNavigationBar(
    navController: NavController,
    lastImageRoute: MainRoute,
    lastVideoRoute: MainRoute,
    ownJobs: Map<OutputTab, Int>,
    unseenResults: Set<OutputTab>,
    onReopen: (MainRoute) -> Unit,
) {
    // Reading the back stack as state makes the bar recompose after each navigation, so the
    // highlighted item follows the destination.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // currentRoute can be null, and then currentTab is null too, so neither output tab is
    // selected.
    val currentRoute = mainRouteOf(backStackEntry?.destination?.route)
    val currentTab = currentRoute?.outputTab

    ShortNavigationBar {
        // onClick opens lastImageRoute, not a fixed screen. A tab with no entry in ownJobs counts
        // as 0, which shows no count badge.
        TabItem(
            selected = currentTab == OutputTab.IMAGE,
            label = stringResource(R.string.nav_tab_image),
            selectedIcon = Icons.Filled.Image,
            icon = Icons.Outlined.Image,
            badgeCount = ownJobs[OutputTab.IMAGE] ?: 0,
            badgeDot = OutputTab.IMAGE in unseenResults,
            onReselect = { showFirstSource(navController, OutputTab.IMAGE, currentRoute) },
            onClick = { navController.navigateToScreen(lastImageRoute) },
        )
        // Mirrors the image item with the VIDEO tab and lastVideoRoute.
        TabItem(
            selected = currentTab == OutputTab.VIDEO,
            label = stringResource(R.string.nav_tab_video),
            selectedIcon = Icons.Filled.Movie,
            icon = Icons.Outlined.Movie,
            badgeCount = ownJobs[OutputTab.VIDEO] ?: 0,
            badgeDot = OutputTab.VIDEO in unseenResults,
            onReselect = { showFirstSource(navController, OutputTab.VIDEO, currentRoute) },
            onClick = { navController.navigateToScreen(lastVideoRoute) },
        )
        // Gallery is selected only when the parsed route equals MainRoute.Gallery exactly, and it
        // never shows a badge.
        TabItem(
            selected = currentRoute == MainRoute.Gallery,
            label = stringResource(R.string.nav_gallery),
            selectedIcon = Icons.Filled.PhotoLibrary,
            icon = Icons.Outlined.PhotoLibrary,
            onReselect = { onReopen(MainRoute.Gallery) },
            onClick = { navController.navigateToScreen(MainRoute.Gallery) },
        )
        // Selection checks the raw destination route with isSettingsRoute instead of comparing
        // currentRoute, unlike the other three items.
        TabItem(
            selected = isSettingsRoute(backStackEntry?.destination?.route),
            label = stringResource(R.string.action_settings),
            selectedIcon = Icons.Filled.Settings,
            icon = Icons.Outlined.Settings,
            onReselect = { onReopen(MainRoute.Settings) },
            onClick = { navController.navigateToScreen(MainRoute.Settings) },
        )
    }
}

/** Navigate to an output tab's first source unless it is already shown. */
private fun showFirstSource(
    navController: NavController,
    tab: OutputTab,
    currentRoute: MainRoute?,
) {
    // first() throws if sources returns no sources for the tab.
    val firstSource = tab.sources.first().route
    // Reselecting a tab while its first source is already shown does nothing, so no duplicate
    // navigation is issued.
    if (currentRoute != firstSource) {
        navController.navigateToScreen(firstSource)
    }
}

/**
 * Wraps ShortNavigationBarItem and turns the bare badge inputs into both a visual badge and an
 * accessible description.
 */
@Composable
private fun TabItem(
    selected: Boolean,
    label: String,
    selectedIcon: ImageVector,
    icon: ImageVector,
    badgeCount: Int = 0,
    badgeDot: Boolean = false,
    onReselect: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Expose the badge state to assistive technology, since the badge itself is only visual.
    val stateDescription = when {
        badgeCount > 0 -> pluralStringResource(
            R.plurals.label_queue_own_jobs,
            badgeCount,
            badgeCount,
        )
        badgeDot -> stringResource(R.string.content_description_new_result)
        else -> null
    }
    // Semantics are attached only when there is a description, so items without a badge keep the
    // default semantics.
    ShortNavigationBarItem(
        modifier = if (stateDescription == null) {
            Modifier
        } else {
            Modifier.semantics {
                this.stateDescription = stateDescription
            }
        },
        selected = selected,
        onClick = { if (selected) onReselect?.invoke() else onClick() },
        icon = {
            BadgedBox(
                badge = {
                    when {
                        // A zero or negative count with badgeDot false leaves the badge slot
                        // empty.
                        badgeCount > 0 -> Badge { Text(badgeCount.toString()) }
                        badgeDot -> Badge()
                    }
                }
            ) {
                // The icon has no content description because the visible label text already names
                // the item.
                Icon(
                    if (selected) selectedIcon else icon,
                    contentDescription = null,
                )
            }
        },
        label = {
            Text(
                text = label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
    )
}
