package sh.hnet.comfychair.ui.navigation

import android.content.res.Resources
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import sh.hnet.comfychair.R
import sh.hnet.comfychair.navigation.MainRoute

/**
 * Collects the owners of finished results. A result for the screen already
 * shown is ignored; otherwise its output tab is badged when it differs from the
 * shown screen's tab, and a snackbar is shown whose "View" action navigates to
 * the result's screen.
 */
internal class OutputResultCollector<T : Any>(
  private val unseenResults: SnapshotStateList<OutputTab>,
  private val scope: CoroutineScope,
  private val shownScreen: State<MainRoute?>,
  private val resources: Resources,
  private val snackbarHostState: SnackbarHostState,
  private val navController: NavHostController,
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    // Owners with no route, or routes with no output tab, are dropped without a snackbar.
    val route = routeForOwner(value) ?: return
    val tab = route.outputTab ?: return
    if (route == shownScreen.value) return
    val currentTab = shownScreen.value?.outputTab
    // Only a tab the user is not on gets badged, and the membership check keeps each tab in the
    // list at most once.
    if (tab != currentTab && tab !in unseenResults) unseenResults.add(tab)
    // Launched apart from emit because showSnackbar suspends until the snackbar is dismissed;
    // awaiting it here would stall collection of later results.
    scope.launch {
      val message =
        resources.getString(
          if (tab == OutputTab.VIDEO) {
            R.string.msg_video_ready
          } else {
            R.string.msg_image_ready
          },
        )
      val action = resources.getString(R.string.button_view)
      val result =
        snackbarHostState.showSnackbar(
          message = message,
          actionLabel = action,
          duration = SnackbarDuration.Short,
        )
      if (result == SnackbarResult.ActionPerformed) {
        navController.navigateToScreen(route)
      }
    }
  }
}
