/*
 * Draws the connect control as a 56 dp split button, or as a single button when there is no
 * secondary action. The ConnectionState sets whether the control takes input, its colors, its
 * label and its leading icon. One leadingContent lambda fills the primary button in both layouts.
 * In the split layout, a trailing toggle opens a one-item dropdown whose action depends on offline
 * mode. The local expanded flag ties together the toggle's checked state, the chevron rotation and
 * the popup's visibility. The composable only calls the supplied callbacks and holds no connection
 * logic of its own.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuGroup
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenuPopup
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.SplitButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.screens.ConnectionState

/** Fixed height for connection button */
private val ButtonHeight = 56.dp

/**
 * Connection split button with primary and secondary actions.
 *
 * Primary action (left), label in idle state:
 * - offline mode → "Connect Offline"
 * - default → "Connect"
 *
 * Secondary action (dropdown, right): Connect Offline or Go Online toggle
 *
 * States:
 * - Connecting: spinner + "Connecting..."
 * - Failed: error color + "Failed"
 * - Connected: "Connected" text
 *
 * @param connectionState Current connection state
 * @param hasSelectedServer Whether a server is selected
 * @param isOfflineMode Whether offline mode is active
 * @param canConnectOffline Whether connecting offline is possible
 * @param onConnect Called when primary connect action is triggered
 * @param onConnectOffline Called when user selects "Connect Offline" from the menu
 * @param onGoOnline Called when user selects "Go Online" from the menu
 * @param modifier Modifier for the split button
 */
@Composable
fun ConnectionSplitButton(
    connectionState: ConnectionState,
    hasSelectedServer: Boolean,
    isOfflineMode: Boolean,
    canConnectOffline: Boolean,
    onConnect: () -> Unit,
    onConnectOffline: () -> Unit,
    onGoOnline: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Every path that opens or closes the menu writes this one flag: the toggle, dismissal and a
    // menu click. That keeps the chevron, the toggle state and the popup in step.
    var expanded by remember { mutableStateOf(false) }
    // Only IDLE takes input, so CONNECTING, FAILED and CONNECTED disable both halves. The primary
    // action also requires a selected server; the trailing toggle does not.
    val enabled = connectionState == ConnectionState.IDLE

    // Error container colors for failed state
    val colors = if (connectionState == ConnectionState.FAILED) {
        // A single colors object is passed to the leading, trailing and plain buttons, so in
        // FAILED every part switches to the error palette.
        ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
            contentColor = MaterialTheme.colorScheme.onError
        )
    } else {
        // In every other state the buttons keep the theme's default colors.
        ButtonDefaults.buttonColors()
    }

    // Build the button label based on connection state
    val label = when (connectionState) {
        // In IDLE, offline mode changes the label to the connect-offline string, which matches the
        // CloudOff icon chosen in leadingContent.
        ConnectionState.IDLE -> when {
            isOfflineMode -> stringResource(R.string.button_connect_offline)
            else -> stringResource(R.string.button_connect)
        }
        // The CONNECTING label goes with the spinner that leadingContent draws in place of the
        // icon.
        ConnectionState.CONNECTING -> stringResource(R.string.button_connecting)
        ConnectionState.FAILED -> stringResource(R.string.button_failed)
        ConnectionState.CONNECTED -> stringResource(R.string.button_connected)
    }

    // Only show split button variant when there's a secondary action (connect offline / go online)
    val showSplit = isOfflineMode || canConnectOffline

    // Leading button content with icon and text
    val leadingContent: @Composable () -> Unit = {
        val iconSize = SplitButtonDefaults.leadingButtonIconSizeFor(ButtonHeight)

        if (connectionState == ConnectionState.CONNECTING) {
            // The spinner takes the icon's size, so the label does not shift when connecting
            // starts. It also reads LocalContentColor, so it picks up the onError color once the
            // state is FAILED.
            LoadingIndicator(
                modifier = Modifier.size(iconSize),
                color = LocalContentColor.current
            )
        } else {
            // Offline mode shows CloudOff and otherwise Link, so the icon matches the IDLE label
            // chosen above.
            Icon(
                imageVector = if (isOfflineMode) Icons.Rounded.CloudOff else Icons.Rounded.Link,
                contentDescription = null,
                modifier = Modifier.size(iconSize)
            )
        }
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text(
            text = label,
            autoSize = TextAutoSize.StepBased(minFontSize = 14.sp, maxFontSize = 18.sp),
            maxLines = 1,
            style = LocalTextStyle.current.copy(fontSize = 18.sp)
        )
    }

    // In both layouts the primary button takes weight(1f), so it fills the width left over after
    // the trailing button and spacer.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // For example, isOfflineMode=false with canConnectOffline=false gives the plain Button
        // below. Either flag set to true gives the split layout with the dropdown.
        if (showSplit) {
            // Split button: leading (primary) + trailing (dropdown)
            SplitButtonDefaults.LeadingButton(
                onClick = onConnect,
                enabled = enabled && hasSelectedServer,
                modifier = Modifier
                    .weight(1f)
                    .height(ButtonHeight),
                shapes = SplitButtonDefaults.leadingButtonShapesFor(ButtonHeight),
                colors = colors,
                contentPadding = SplitButtonDefaults.leadingButtonContentPaddingFor(ButtonHeight)
            ) {
                // Draws the icon, a gap and a one-line label whose font size steps down from 18 sp
                // to 14 sp when the weighted width is too narrow.
                leadingContent()
            }

            // The standard gap between the two halves of a split button.
            Spacer(Modifier.width(SplitButtonDefaults.Spacing))

            // Wrap TrailingButton and popup together so the popup anchors to the trailing button.
            Box(modifier = Modifier.wrapContentWidth(unbounded = true)) {
                // Given to the chevron icon so accessibility services can announce the trailing
                // toggle.
                val trailingContentDescription = stringResource(R.string.content_description_connection_options)
                // The toggle reports its new checked value into expanded. It is enabled only while
                // IDLE, whatever the server selection, so the menu can open with no server chosen
                // and the item then depends on menuItemEnabled.
                SplitButtonDefaults.TrailingButton(
                    checked = expanded,
                    onCheckedChange = { expanded = it },
                    modifier = Modifier.height(ButtonHeight),
                    enabled = enabled,
                    shapes = SplitButtonDefaults.trailingButtonShapesFor(ButtonHeight),
                    colors = colors,
                    contentPadding = SplitButtonDefaults.trailingButtonContentPaddingFor(ButtonHeight)
                ) {
                    val chevronRotation = if (expanded) 180f else 0f
                    // Keyed on the rotation, so the graphicsLayer block is rebuilt only when
                    // expanded flips. The chevron turns from 0 to 180 degrees, pointing up while
                    // the menu is open.
                    val rotateChevron = remember(chevronRotation) {
                        { layerScope: GraphicsLayerScope ->
                            layerScope.rotationZ = chevronRotation
                        }
                    }
                    Icon(
                        imageVector = Icons.Rounded.KeyboardArrowDown,
                        contentDescription = trailingContentDescription,
                        modifier = Modifier
                            .size(SplitButtonDefaults.trailingButtonIconSizeFor(ButtonHeight))
                            .graphicsLayer(rotateChevron)
                    )
                }

                // Because the popup sits inside the same Box as the trailing button, it anchors
                // below that button. An outside tap or the back gesture clears expanded through
                // onDismissRequest.
                DropdownMenuPopup(
                    expanded = expanded,
                    onDismissRequest = { expanded = false }
                ) {
                    // Index 0 of a count of 1 gives the single group, and later the single item,
                    // the rounding for both the first and the last position.
                    DropdownMenuGroup(
                        shapes = MenuDefaults.groupShape(0, 1),
                    ) {
                        val lastItemShape = MenuDefaults.itemShape(0, 1).shape
                        // Going online needs no server, but connecting offline does. For example,
                        // isOfflineMode=false with hasSelectedServer=false disables the item.
                        val menuItemEnabled = isOfflineMode || hasSelectedServer
                        // Keyed on the mode and both callbacks, so a change to any of them
                        // produces a handler that calls the current one.
                        val onMenuClick = remember(isOfflineMode, onConnectOffline, onGoOnline) {
                            {
                                // Clears expanded before calling the callback, so the popup closes
                                // whichever action runs.
                                expanded = false
                                if (isOfflineMode) onGoOnline()
                                else onConnectOffline()
                            }
                        }
                        // The text and icon describe the item's action: Go Online with a Cloud
                        // icon in offline mode, otherwise Connect Offline with a CloudOff icon.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    if (isOfflineMode) stringResource(R.string.button_go_online)
                                    else stringResource(R.string.button_connect_offline)
                                )
                            },
                            onClick = onMenuClick,
                            shape = lastItemShape,
                            enabled = menuItemEnabled,
                            leadingIcon = {
                                Icon(
                                    imageVector = if (isOfflineMode) Icons.Rounded.Cloud
                                    else Icons.Rounded.CloudOff,
                                    contentDescription = null,
                                )
                            }
                        )
                    }
                }
            }
        } else {
            // Regular button when there's no secondary action
            Button(
                onClick = onConnect,
                enabled = enabled && hasSelectedServer,
                modifier = Modifier
                    .weight(1f)
                    .height(ButtonHeight),
                colors = colors,
                contentPadding = SplitButtonDefaults.leadingButtonContentPaddingFor(ButtonHeight)
            ) {
                // Uses the same content as the split layout's primary button, so the label,
                // spinner and auto-sizing behave the same way.
                leadingContent()
            }
        }
    }
}
