package sh.hnet.comfychair.ui.components.generation

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round

import sh.hnet.comfychair.R
import sh.hnet.comfychair.navigation.MainRoute
import sh.hnet.comfychair.ui.navigation.LocalScreenNavigator
import sh.hnet.comfychair.ui.navigation.OutputTab
import sh.hnet.comfychair.ui.navigation.outputTab
import sh.hnet.comfychair.ui.navigation.sources

/**
 * Anchors published by [SourceSwitchPlaceholder]; null when none are provided.
 */
val LocalSourceSwitchAnchors: ProvidableCompositionLocal<SourceSwitchAnchors?> =
    staticCompositionLocalOf { null }

/**
 * Compact connected-button-group switch between the sources of the output tab
 * that [route] belongs to. Each button knows which [MainRoute] it points to;
 * the button whose route equals [route] is shown as checked.
 *
 * Checking a button navigates to its route through [LocalScreenNavigator].
 * When [enabled] is false the buttons are disabled.
 */
@Composable
private fun SourceSwitch(
    route: MainRoute,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // A route without a tab or sources draws nothing and takes no space.
    val tab = route.outputTab ?: return
    val sources = tab.sources ?: return
    val screenNavigator = LocalScreenNavigator.current

    val contentDesc = stringResource(R.string.content_description_source_switch)
    Row(
        modifier = modifier.selectableGroup().semantics { contentDescription = contentDesc },
        horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween),
        verticalAlignment = Alignment.Top,
    ) {
        sources.forEachIndexed { index, source ->
            val checked = source.route == route
            // Index 0 is tested first, so a single source gets the leading shape.
            val shapes = when (index) {
                0 -> ButtonGroupDefaults.connectedLeadingButtonShapes()
                sources.lastIndex -> ButtonGroupDefaults.connectedTrailingButtonShapes()
                else -> ButtonGroupDefaults.connectedMiddleButtonShapes()
            }
            ToggleButton(
                checked = checked,
                onCheckedChange = { isChecked ->
                    if (isChecked) screenNavigator(source.route)
                },
                modifier = Modifier
                    .heightIn(min = 40.dp)
                    .semantics { role = Role.RadioButton },
                shapes = shapes,
                enabled = enabled,
            ) {
                // Long labels are cut with an ellipsis instead of wrapping and making the button
                // taller.
                Text(
                    text = stringResource(source.labelRes),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
    }
}

/**
 * Invisible, disabled copy of the switch that takes up the switch's space and
 * publishes its window bounds for the screen's output tab to
 * [LocalSourceSwitchAnchors], so [SourceSwitchOverlay] can draw the live
 * switch at that position.
 */
@Composable
fun SourceSwitchPlaceholder(
    screen: MainRoute,
) {
    val tab = screen.outputTab ?: return
    val anchors = LocalSourceSwitchAnchors.current
    // Alpha 0 still takes input, so disabling the switch keeps taps from reaching it. Cleared
    // semantics hide it from accessibility. With no anchors provided, nothing is published.
    val modifier = Modifier
        .alpha(0f)
        .clearAndSetSemantics { }
        .onGloballyPositioned { coords ->
            anchors?.bounds?.put(tab, coords.boundsInWindow())
        }
    SourceSwitch(
        route = screen,
        enabled = false,
        modifier = modifier,
    )
}

/**
 * Draws the live [SourceSwitch] for [current] on top, at the position its
 * placeholder published in [anchors]. The content is keyed by the active
 * [OutputTab] and cross-fades when the tab changes; nothing is drawn while
 * no anchor for the tab is known.
 */
@Composable
fun SourceSwitchOverlay(
    current: MainRoute?,
    anchors: SourceSwitchAnchors,
) {
    // Read here because transitionSpec is not a composable lambda.
    val motionScheme = MaterialTheme.motionScheme
    // Window position of the overlay, used to turn anchor bounds into local offsets.
    val latestWindowOffset = remember { mutableStateOf(Offset.Zero) }
    // Last route seen for each tab, so content for a tab can still resolve its
    // route after the current route has changed (e.g. while fading out).
    val overlayByTab = remember { HashMap<OutputTab, MainRoute>() }
    if (current != null) {
        // Runs during composition, before AnimatedContent, so the incoming tab finds its route.
        // Outgoing content keeps the last route seen for its tab. The map is not state, so writing
        // to it never triggers recomposition.
        current.outputTab?.let { overlayByTab[it] = current }
    }
    val activeTab = current?.outputTab
    // A null tab composes an empty Box, so the previous switch just fades out.
    AnimatedContent(
        targetState = activeTab,
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coords ->
                latestWindowOffset.value = coords.positionInWindow()
            },
        transitionSpec = {
            fadeIn(motionScheme.defaultEffectsSpec()) togetherWith fadeOut(
                motionScheme.fastEffectsSpec()
            )
        },
        label = "sourceSwitch",
    ) { tab ->
        val overlay = tab?.let { overlayByTab[it] }
        Box(modifier = Modifier.fillMaxSize()) {
            // Nothing is drawn until the placeholder for this tab has been positioned at least
            // once.
            if (overlay != null && anchors.bounds.containsKey(tab)) {
                SourceSwitch(
                    route = overlay,
                    modifier = Modifier.offset {
                        // Read at placement time, not during composition, so the anchor can be
                        // missing again after the containsKey check; zero is then used. For
                        // example, an anchor at (120, 300) with the overlay at window (0, 80)
                        // gives an offset of (120, 220).
                        val bounds = anchors.bounds[tab] ?: return@offset IntOffset.Zero
                        (bounds.topLeft - latestWindowOffset.value).round()
                    },
                )
            }
        }
    }
}
