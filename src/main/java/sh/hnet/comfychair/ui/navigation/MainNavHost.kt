/*
 * Builds the app's root UI. A Scaffold holds a bottom bar, a NavHost that maps every main and
 * settings route to its screen, and overlays for source switching and the media viewer. The
 * current back stack entry drives the derived state: the screen shown, its output tab, the last
 * route per tab, detection of leaving settings, and per-tab counts of pending or executing own
 * jobs from JobRegistry. Finished jobs and an update notice feed one shared SnackbarHostState,
 * whose actions navigate with the same controller. Screens reach the viewer opener, media origins,
 * snackbar host, reselect flow, navigator and anchors through composition locals.
 */
package sh.hnet.comfychair.ui.navigation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import sh.hnet.comfychair.R
import sh.hnet.comfychair.navigation.MainRoute
import sh.hnet.comfychair.navigation.SettingsRoute
import sh.hnet.comfychair.queue.JobRegistry
import sh.hnet.comfychair.queue.JobStatus
import sh.hnet.comfychair.ui.components.ErrorSnackbars
import sh.hnet.comfychair.ui.components.LocalAppSnackbarHostState
import sh.hnet.comfychair.ui.components.LocalCoveredByMediaViewer
import sh.hnet.comfychair.ui.components.LocalMediaOrigins
import sh.hnet.comfychair.ui.components.LocalMediaViewer
import sh.hnet.comfychair.ui.components.MainNavigationBar
import sh.hnet.comfychair.ui.components.MediaOrigins
import sh.hnet.comfychair.ui.components.MediaViewerOpener
import sh.hnet.comfychair.ui.components.MediaViewerOverlay
import sh.hnet.comfychair.ui.components.SourceMedia
import sh.hnet.comfychair.ui.components.SourceTarget
import sh.hnet.comfychair.ui.components.WhatsNew
import sh.hnet.comfychair.ui.components.generation.LocalSourceSwitchAnchors
import sh.hnet.comfychair.ui.components.generation.SourceSwitchAnchors
import sh.hnet.comfychair.ui.components.generation.SourceSwitchOverlay
import sh.hnet.comfychair.ui.screens.AboutSettingsScreen
import sh.hnet.comfychair.ui.screens.GalleryScreen
import sh.hnet.comfychair.ui.screens.ImageToImageScreen
import sh.hnet.comfychair.ui.screens.ImageToVideoScreen
import sh.hnet.comfychair.ui.screens.LicenseSettingsScreen
import sh.hnet.comfychair.ui.screens.ServerImportScreen
import sh.hnet.comfychair.ui.screens.ServerSettingsScreen
import sh.hnet.comfychair.ui.screens.SettingsRootScreen
import sh.hnet.comfychair.ui.screens.TextToImageScreen
import sh.hnet.comfychair.ui.screens.TextToVideoScreen
import sh.hnet.comfychair.ui.screens.VideoToVideoScreen
import sh.hnet.comfychair.ui.screens.WhatsNewSettingsScreen
import sh.hnet.comfychair.ui.screens.WorkflowDetailPage
import sh.hnet.comfychair.ui.screens.WorkflowsSettingsScreen
import sh.hnet.comfychair.ui.screens.settings.BackupSettingsPage
import sh.hnet.comfychair.ui.screens.settings.CacheSettingsPage
import sh.hnet.comfychair.ui.screens.settings.ConnectionSettingsPage
import sh.hnet.comfychair.ui.screens.settings.DebugLogSettingsPage
import sh.hnet.comfychair.ui.screens.settings.GenerationSettingsPage
import sh.hnet.comfychair.ui.screens.settings.LanguageSettingsPage
import sh.hnet.comfychair.ui.screens.settings.MediaPrivacySettingsPage
import sh.hnet.comfychair.ui.screens.settings.ResetSettingsPage
import sh.hnet.comfychair.ui.screens.settings.SettingsEventsHost
import sh.hnet.comfychair.ui.screens.settings.WorkflowEditorSettingsPage
import sh.hnet.comfychair.viewmodel.GalleryViewModel
import sh.hnet.comfychair.viewmodel.GenerationViewModel
import sh.hnet.comfychair.viewmodel.ImageToImageViewModel
import sh.hnet.comfychair.viewmodel.ImageToVideoViewModel
import sh.hnet.comfychair.viewmodel.MediaViewerViewModel
import sh.hnet.comfychair.viewmodel.SettingsViewModel
import sh.hnet.comfychair.viewmodel.TextToImageViewModel
import sh.hnet.comfychair.viewmodel.TextToVideoViewModel
import sh.hnet.comfychair.viewmodel.VideoToVideoViewModel
import sh.hnet.comfychair.viewmodel.WorkflowManagementViewModel

// The app-wide navigation host: bottom bar, snackbars, media viewer and all destinations.
@Composable
fun MainNavHost(
    generationViewModel: GenerationViewModel,
    textToImageViewModel: TextToImageViewModel,
    imageToImageViewModel: ImageToImageViewModel,
    textToVideoViewModel: TextToVideoViewModel,
    imageToVideoViewModel: ImageToVideoViewModel,
    videoToVideoViewModel: VideoToVideoViewModel,
    galleryViewModel: GalleryViewModel,
    mediaViewerViewModel: MediaViewerViewModel,
    settingsViewModel: SettingsViewModel,
    workflowManagementViewModel: WorkflowManagementViewModel,
    onLogout: () -> Unit,
    onLeftSettings: (String) -> Unit,
    startDestination: String = MainRoute.TextToImage.route,
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController(),
) {
    // Tied to this composable, so coroutines started by useAsSource are cancelled when MainNavHost
    // leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The lambda is rebuilt only when one of these keys changes, so screens receive a stable
    // callback. Each call starts its own coroutine, and the suspend loader runs inside
    // runUseAsSource rather than on the caller.
    val useAsSource: (SourceTarget, suspend () -> SourceMedia?) -> Unit = remember(
        scope,
        context,
        videoToVideoViewModel,
        imageToImageViewModel,
        imageToVideoViewModel,
        navController,
    ) {
        { target, load ->
            scope.launch {
                // Only the three view models that take source media are passed, together with the
                // nav controller.
                runUseAsSource(
                    load = load,
                    context = context,
                    target = target,
                    videoToVideoViewModel = videoToVideoViewModel,
                    imageToImageViewModel = imageToImageViewModel,
                    imageToVideoViewModel = imageToVideoViewModel,
                    navController = navController,
                )
            }
        }
    }
    // One media viewer for the whole session, shared by all screens.
    val isViewerOpen by mediaViewerViewModel.isOpen.collectAsState()
    // Built once per MediaViewerViewModel instance and handed to every screen through
    // LocalMediaViewer.
    val mediaViewer = remember(mediaViewerViewModel) { MediaViewerOpener(context, mediaViewerViewModel) }
    // Has no keys, so one instance lives as long as this composition and is shared through
    // LocalMediaOrigins.
    val mediaOrigins = remember { MediaOrigins() }
    // Resources are read when each snackbar is shown, so the text follows the current
    // configuration.
    val resources = LocalResources.current

    // Observed as state, so every navigation recomposes the route-derived values below.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // Null when there is no entry yet or mainRouteOf does not map the route. In that case
    // currentTab is null too, and the tab effects below do nothing.
    val currentScreen = mainRouteOf(currentRoute)
    val currentTab = currentScreen?.outputTab
    // The same instance reaches screens through LocalSourceSwitchAnchors and is passed to
    // SourceSwitchOverlay, so both work on shared anchors.
    val sourceSwitchAnchors = remember { SourceSwitchAnchors() }

    // Holds the previous route's settings status between runs of the effect. It starts false, so
    // starting inside settings never triggers onLeftSettings.
    val wasInSettings = remember { mutableStateOf(false) }
    // Runs on every route change, including the first composition.
    LaunchedEffect(currentRoute) {
        val isNowInSettings = isSettingsRoute(currentRoute)
        // Was in settings, now not - user just exited settings
        if (wasInSettings.value && !isNowInSettings) {
            // Receives the destination being entered. For example, going from a settings route to
            // the text-to-image route passes the text-to-image route.
            currentRoute?.let { onLeftSettings(it) }
        }
        // Updated after the check, so the next run compares against this route.
        wasInSettings.value = isNowInSettings
    }

    // The bottom bar remembers the latest route of each generation tab.
    var lastImageRoute by rememberSaveable { mutableStateOf(MainRoute.TextToImage.route) }
    // These are saveable route strings rather than MainRoute values. The bar resolves them back
    // and falls back to the default screen if one no longer maps.
    var lastVideoRoute by rememberSaveable { mutableStateOf(MainRoute.TextToVideo.route) }
    LaunchedEffect(currentScreen) {
        // Screens without a tab return early and leave both remembered routes untouched.
        val tab = currentScreen?.outputTab ?: return@LaunchedEffect
        when (tab) {
            OutputTab.IMAGE -> lastImageRoute = currentScreen.route
            OutputTab.VIDEO -> lastVideoRoute = currentScreen.route
        }
    }

    // Active own jobs per tab, derived straight from the queue state; jobs whose
    // owner maps to no tab are not counted.
    val queueState by JobRegistry.queueState.collectAsState()
    // A snapshot list, so adding or removing a tab recomposes the bottom bar.
    val unseenResults = remember { mutableStateListOf<OutputTab>() }
    // Showing a tab clears its unseen mark. A null tab clears nothing.
    LaunchedEffect(currentTab) { currentTab?.let(unseenResults::remove) }
    // Worked example: two pending jobs whose owners map to IMAGE screens and one executing VIDEO
    // job give {IMAGE=2, VIDEO=1}. Jobs whose owner maps to nothing are grouped under a null key.
    val tabActivity = queueState.ownJobs.values
        .filter { it.status == JobStatus.PENDING || it.status == JobStatus.EXECUTING }
        .groupingBy { routeForOwner(it.ownerId)?.outputTab }
        .eachCount()
    // Every tab gets an entry, with 0 when no job counted, and the null-key group is dropped here.
    val tabCounts = OutputTab.entries.associateWith { tabActivity[it] ?: 0 }

    // Remembered, so the reopening flag set by the bar persists until the effect below clears it.
    val transitions = rememberScreenTransitions()

    // Clear the reopen flag once a new back stack entry is shown.
    val backStackId = backStackEntry?.id
    // Keyed on the entry id rather than the route, so it also fires when the same route is pushed
    // again.
    LaunchedEffect(backStackId) {
        transitions.reopening = false
    }
    // With a buffer of one, tryEmit from the click handler never suspends. A second tap before
    // collection returns false and is dropped, and with no collectors the value is discarded.
    val tabReselects = remember { MutableSharedFlow<MainRoute>(extraBufferCapacity = 1) }
    // One snackbar host for the whole session.
    val noticeSnackbarState = remember { SnackbarHostState() }
    // The collector below is started once, so it reads this holder to see the screen shown now
    // rather than the one at launch.
    val shownScreen = rememberUpdatedState(currentScreen)
    // Keyed on Unit, so there is one collector for the life of this composition.
    LaunchedEffect(Unit) {
        // A finished job on another screen marks its tab unseen and offers a way there.
        JobRegistry.readyOwners.collect { ownerId ->
            val screen = routeForOwner(ownerId) ?: return@collect
            // A result for the screen already shown gets neither an unseen mark nor a snackbar.
            if (shownScreen.value == screen) return@collect
            // A different screen on the current tab still gets a snackbar. For example, an IMAGE
            // job finishing while another IMAGE screen is shown shows a snackbar but adds no mark.
            val tab = screen.outputTab
            // The list holds each tab at most once. A screen without a tab, or on the tab shown now,
            // adds nothing here.
            if (tab != null && tab != shownScreen.value?.outputTab && tab !in unseenResults) {
                unseenResults.add(tab)
            }
            // Each snackbar runs in a child coroutine because showSnackbar suspends until
            // dismissed; this keeps collection going. SnackbarHostState shows queued snackbars one
            // at a time.
            launch {
                // Only VIDEO picks the video text; IMAGE and a null tab both use the image text.
                val message = when (tab) {
                    OutputTab.VIDEO -> resources.getString(R.string.msg_video_ready)
                    else -> resources.getString(R.string.msg_image_ready)
                }
                val labelSnack = resources.getString(R.string.button_view)
                val result = noticeSnackbarState.showSnackbar(
                    message = message,
                    actionLabel = labelSnack,
                    duration = SnackbarDuration.Long,
                )
                // A dismissal or timeout does nothing. Only the action navigates.
                if (result == SnackbarResult.ActionPerformed) {
                    navController.navigateToScreen(screen)
                }
            }
        }
    }
    // A null result from takeUpdateNotice ends the effect without showing anything.
    LaunchedEffect(Unit) {
        // After an update, point the user at What's New once.
        val version = WhatsNew.takeUpdateNotice(context) ?: return@LaunchedEffect
        val message = resources.getString(R.string.whats_new_updated_snackbar, version)
        val actionLabel = resources.getString(R.string.whats_new_title)
        // This uses the same host as job notices, so it queues behind any snackbar already
        // showing.
        val snackResult = noticeSnackbarState.showSnackbar(
            message = message,
            actionLabel = actionLabel,
            duration = SnackbarDuration.Long,
        )
        // The three navigations build the stack Settings, About, What's New, so Back steps through
        // About to the settings root.
        if (snackResult == SnackbarResult.ActionPerformed) {
            navController.navigateToScreen(MainRoute.Settings)
            // About sits under What's New, so Back lands on About.
            navController.navigate(SettingsRoute.About.route)
            navController.navigate(SettingsRoute.WhatsNew.route)
        }
    }
    // Error snackbars stay hidden while the media viewer is open.
    ErrorSnackbars(noticeSnackbarState, !isViewerOpen)

    // Collected here only to decide whether the bottom bar is visible.
    val galleryUiState by galleryViewModel.uiState.collectAsState()
    // The gallery selection bar replaces the bottom nav; they must never overlap.
    val isGallerySelection = currentScreen == MainRoute.Gallery && galleryUiState.isSelectionMode()

    // Everything below, including MediaViewerOverlay, reads the viewer opener, origins and
    // snackbar host from these locals.
    CompositionLocalProvider(
        LocalMediaViewer provides mediaViewer,
        LocalMediaOrigins provides mediaOrigins,
        LocalAppSnackbarHostState provides noticeSnackbarState,
    ) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Only the Scaffold content sees whether the viewer covers it. The overlay and
        // SettingsEventsHost sit outside this provider.
        CompositionLocalProvider(LocalCoveredByMediaViewer provides isViewerOpen) {
        // The caller's modifier gets IME padding, so the bar and content move above the keyboard.
        Scaffold(
            modifier = modifier.imePadding(),
            bottomBar = {
                // The bar folds away while the gallery selection bar takes over.
                AnimatedVisibility(
                    visible = !isGallerySelection,
                    enter = expandVertically(expandFrom = Alignment.Top),
                    exit = shrinkVertically(shrinkTowards = Alignment.Top),
                ) {
                    // The image and video tabs open the last route seen on each. Counts and unseen
                    // marks are passed as plain values, so the bar recomposes when they change.
                    MainNavigationBar(
                        navController,
                        mainRouteOf(lastImageRoute) ?: MainRoute.TextToImage,
                        mainRouteOf(lastVideoRoute) ?: MainRoute.TextToVideo,
                        tabCounts,
                        unseenResults.toSet(),
                        { route ->
                            if (backStackEntry?.destination?.route == route.route) {
                                // Tapping the tab already shown sends a reselect event for screens
                                // to consume through LocalTabReselects instead of navigating.
                                tabReselects.tryEmit(route)
                            } else {
                                // Set before navigating so the transition for this switch can see
                                // it. The backStackId effect clears it once the new entry is
                                // current.
                                transitions.reopening = true
                                navController.reopenScreen(route)
                            }
                        },
                    )
                }
            },
            snackbarHost = { SnackbarHost(noticeSnackbarState, snackbar = ComposableSingletonsMainNavHost.snackbarContent) },
        ) { innerPadding ->
            CompositionLocalProvider(
                LocalTabReselects provides tabReselects,
                LocalScreenNavigator provides { route: MainRoute -> navController.navigateToScreen(route) },
                LocalSourceSwitchAnchors provides sourceSwitchAnchors,
            ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // All six hooks delegate to transitions. The flag is true for both ordinary and
            // predictive pops, so the back gesture uses the same pop animation, and the predictive
            // hooks ignore their swipe argument.
            NavHost(
                navController = navController,
                startDestination = startDestination,
                modifier = Modifier.padding(innerPadding),
                enterTransition = {
                    transitions.enter(initialState.destination.route, targetState.destination.route, false)
                },
                exitTransition = {
                    transitions.exit(initialState.destination.route, targetState.destination.route, false)
                },
                popEnterTransition = {
                    transitions.enter(initialState.destination.route, targetState.destination.route, true)
                },
                popExitTransition = {
                    transitions.exit(initialState.destination.route, targetState.destination.route, true)
                },
                predictivePopEnterTransition = { _ ->
                    transitions.enter(initialState.destination.route, targetState.destination.route, true)
                },
                predictivePopExitTransition = { _ ->
                    transitions.exit(initialState.destination.route, targetState.destination.route, true)
                },
            ) {
                // Each generation screen gets the shared GenerationViewModel, its own view model
                // and useAsSource. The order in which routes are registered does not affect
                // matching.
                composable(MainRoute.TextToImage.route) {
                    TextToImageScreen(generationViewModel, textToImageViewModel, useAsSource)
                }

                composable(MainRoute.ImageToImage.route) {
                    ImageToImageScreen(generationViewModel, imageToImageViewModel, useAsSource)
                }

                composable(MainRoute.TextToVideo.route) {
                    TextToVideoScreen(generationViewModel, textToVideoViewModel, useAsSource)
                }

                // The gallery gets no useAsSource. It reaches the viewer through the composition
                // locals.
                composable(MainRoute.Gallery.route) {
                    GalleryScreen(
                        generationViewModel,
                        galleryViewModel,
                    )
                }

                // Each settings page is pushed on top of the root, so Back returns here.
                composable(MainRoute.Settings.route) {
                    SettingsRootScreen(
                        settingsViewModel,
                        { page -> navController.navigate(page.route) },
                    )
                }

                // The Server screen is the only destination that receives onLogout.
                composable(SettingsRoute.Server.route) {
                    ServerSettingsScreen(
                        settingsViewModel,
                        { navController.popBackStack() },
                        onLogout,
                    )
                }

                composable(SettingsRoute.Workflows.route) {
                    WorkflowsSettingsScreen(
                        workflowManagementViewModel,
                        { navController.popBackStack() },
                        { id -> navController.navigate(SettingsRoute.WorkflowDetail.of(id)) },
                        { navController.navigate(SettingsRoute.ServerImport.route) },
                    )
                }

                composable(SettingsRoute.ServerImport.route) {
                    ServerImportScreen(
                        workflowManagementViewModel,
                        { navController.popBackStack() },
                        { id -> navController.navigate(SettingsRoute.WorkflowDetail.of(id)) },
                    )
                }

                // A missing workflowId becomes an empty string through orEmpty rather than null.
                composable(
                    SettingsRoute.WorkflowDetail.route,
                    arguments = listOf(navArgument("workflowId") { type = NavType.StringType }),
                ) { entry ->
                    val id = entry.arguments?.getString("workflowId").orEmpty()
                    WorkflowDetailPage(
                        workflowManagementViewModel,
                        id,
                        { navController.popBackStack() },
                        { otherId ->
                            // Replaces the current detail page with the opened workflow.
                            navController.navigate(SettingsRoute.WorkflowDetail.of(otherId)) {
                                // For example, Workflows, Detail(A), then opening B leaves
                                // Workflows, Detail(B), so Back skips A.
                                popUpTo(SettingsRoute.WorkflowDetail.route) { inclusive = true }
                            }
                        },
                    )
                }

                // The settings sub-pages share one back action.
                val onBack: () -> Unit = { navController.popBackStack() }

                // These sub-pages share onBack, which pops one entry.
                composable(SettingsRoute.Connection.route) {
                    ConnectionSettingsPage(settingsViewModel, onBack)
                }

                composable(SettingsRoute.Generation.route) {
                    GenerationSettingsPage(settingsViewModel, onBack)
                }

                composable(SettingsRoute.MediaPrivacy.route) {
                    MediaPrivacySettingsPage(settingsViewModel, onBack)
                }

                composable(SettingsRoute.Language.route) {
                    LanguageSettingsPage(onBack)
                }

                composable(SettingsRoute.WorkflowEditor.route) {
                    WorkflowEditorSettingsPage(settingsViewModel, onBack)
                }

                composable(SettingsRoute.Backup.route) {
                    BackupSettingsPage(settingsViewModel, onBack)
                }

                composable(SettingsRoute.Cache.route) {
                    CacheSettingsPage(settingsViewModel, onBack)
                }

                composable(SettingsRoute.DebugLog.route) {
                    DebugLogSettingsPage(settingsViewModel, onBack)
                }

                composable(SettingsRoute.Reset.route) {
                    ResetSettingsPage(settingsViewModel, onBack)
                }

                // What's New and License are pushed above About, so Back from either returns to
                // About.
                composable(SettingsRoute.About.route) {
                    AboutSettingsScreen(
                        onBack,
                        { navController.navigate(SettingsRoute.WhatsNew.route) },
                        { navController.navigate(SettingsRoute.License.route) },
                    )
                }

                composable(SettingsRoute.WhatsNew.route) {
                    WhatsNewSettingsScreen(onBack)
                }

                composable(SettingsRoute.License.route) {
                    LicenseSettingsScreen(onBack)
                }

                composable(MainRoute.ImageToVideo.route) {
                    ImageToVideoScreen(generationViewModel, imageToVideoViewModel, useAsSource)
                }

                composable(MainRoute.VideoToVideo.route) {
                    VideoToVideoScreen(generationViewModel, videoToVideoViewModel, useAsSource)
                }
            }
                // Drawn after the NavHost so it sits above the current screen.
                SourceSwitchOverlay(currentScreen, sourceSwitchAnchors)
            }
            }
        }
        }
        // Called outside the NavHost, so it stays composed whatever destination is shown.
        SettingsEventsHost(settingsViewModel)
        // Placed after the Scaffold so it draws above the bars and the active screen.
        MediaViewerOverlay(
            mediaViewerViewModel,
            { target, media -> useAsSource(target, sourceMediaLoader(media)) },
        )
    }
    }
}

/**
 * Remembered so the same ScreenTransitions, with its reopening flag, lives across recompositions.
 * It is rebuilt only when the motion scheme or density changes.
 */
@Composable
private fun rememberScreenTransitions(): ScreenTransitions {
    val motionScheme = MaterialTheme.motionScheme
    // Worked example: at a density of 2.625, 30 dp is 78.75 px, which roundToPx rounds to 79.
    val pushDistancePx = with(LocalDensity.current) { 30.dp.roundToPx() }
    return remember(motionScheme, pushDistancePx) {
        // The arguments are the fast effects spec, the default effects spec, the default spatial
        // spec twice, then the push distance, in that order.
        ScreenTransitions(
            motionScheme.fastEffectsSpec(),
            motionScheme.defaultEffectsSpec(),
            motionScheme.defaultSpatialSpec(),
            motionScheme.defaultSpatialSpec(),
            pushDistancePx,
        )
    }
}
