/*
 * Renders a Material 3 split button for starting a generation. The wide leading half calls
 * onGenerate and shows a loading indicator with a status label while connecting, uploading or
 * fetching. The square trailing half toggles a popup menu of queue actions. A single remembered
 * showMenu flag drives the trailing button's checked state, the chevron rotation and the popup's
 * visibility, and each menu action clears it before running its callback. Offline mode disables
 * both halves, while isEnabled affects only the leading half.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.VerticalAlignTop
import androidx.compose.material.icons.rounded.AutoAwesome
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sh.hnet.comfychair.R

/**
 * This one height feeds every SplitButtonDefaults size lookup below and also sets the leading
 * button's height and the trailing button's square size. Changing it rescales shapes, padding and
 * icon size together.
 */
private val ButtonHeight: Dp = 56.dp

/**
 * Generation button split into two parts:
 * - Leading: generate button
 * - Trailing: dropdown menu with queue operations
 *
 * @param modifier Modifier for the button row
 */
@Composable
fun GenerationButton(
    canCancelOwnJob: Boolean,
    isEnabled: Boolean,
    isOfflineMode: Boolean = false,
    isUploading: Boolean = false,
    isFetching: Boolean = false,
    isConnecting: Boolean = false,
    onGenerate: () -> Unit,
    onCancelOwnJob: () -> Unit,
    onAddToFrontOfQueue: () -> Unit = {},
    modifier: Modifier = Modifier,
    disabledReason: String? = null
) {
    // Used so that tapping Generate first clears focus from any focused field, for example a text
    // input, before onGenerate runs.
    val focusManager = LocalFocusManager.current
    // Held with remember, so the open state survives recomposition but not recreation of the
    // composition.
    var showMenu by remember { mutableStateOf(false) }

    // Text shown while busy; null means the button is ready to generate
    val loadingText = when {
        // Branch order sets priority when several flags are true. With isConnecting and
        // isUploading both true, only the connecting label is shown.
        isConnecting -> stringResource(R.string.button_connecting)
        isUploading -> stringResource(R.string.button_uploading)
        isFetching -> stringResource(R.string.button_fetching)
        else -> null
    }

    // Offline mode overrides isEnabled. For example, isEnabled = true with isOfflineMode = true
    // still yields a disabled button.
    val leadingEnabled = isEnabled && !isOfflineMode
    val leadingShapes = SplitButtonDefaults.leadingButtonShapesFor(ButtonHeight)
    val leadingPadding = SplitButtonDefaults.leadingButtonContentPaddingFor(ButtonHeight)
    val trailingShapes = SplitButtonDefaults.trailingButtonShapesFor(ButtonHeight)
    val trailingPadding = SplitButtonDefaults.trailingButtonContentPaddingFor(ButtonHeight)
    // Shared by the loading indicator and the sparkle icon, so swapping between them keeps the
    // label from shifting.
    val leadingIconSize = SplitButtonDefaults.leadingButtonIconSizeFor(ButtonHeight)
    // Animates the chevron to 180 degrees while the menu is open, so it points up, and back to 0
    // when it closes.
    val chevronRotation by animateFloatAsState(
        targetValue = if (showMenu) 180f else 0f,
        label = "dropdown icon rotation"
    )

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // Leading button: Generate
        SplitButtonDefaults.LeadingButton(
            onClick = {
                focusManager.clearFocus()
                onGenerate()
            },
            enabled = leadingEnabled,
            shapes = leadingShapes,
            contentPadding = leadingPadding,
            modifier = Modifier
                .weight(1f)
                .height(ButtonHeight)
                .semantics {
                    // The reason is exposed to accessibility services only when the button is
                    // disabled and a reason was passed. Otherwise no state description is set.
                    if (!leadingEnabled && disabledReason != null) {
                        stateDescription = disabledReason
                    }
                }
        ) {
            // A loading state changes only the icon and label, not enabled. The button stays
            // clickable while loading unless isEnabled is false.
            if (loadingText != null) {
                LoadingIndicator(
                    modifier = Modifier.size(leadingIconSize),
                    color = LocalContentColor.current
                )
            } else {
                Icon(
                    imageVector = Icons.Rounded.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(leadingIconSize)
                )
            }
            Spacer(Modifier.width(ButtonDefaults.IconSpacing))
            // Falls back to the Generate label whenever none of the busy flags is set.
            val leadingText = loadingText ?: stringResource(R.string.button_generate)
            // Font size steps down from 18 sp toward 14 sp as needed to keep a long status label
            // on one line.
            Text(
                text = leadingText,
                autoSize = TextAutoSize.StepBased(minFontSize = 14.sp, maxFontSize = 18.sp),
                maxLines = 1,
                style = LocalTextStyle.current.copy(fontSize = 18.sp)
            )
        }

        // Standard gap between the two halves of a split button.
        Spacer(Modifier.width(SplitButtonDefaults.Spacing))

        // Trailing menu button
        Box(modifier = Modifier.wrapContentWidth(unbounded = true)) {
            // Enabled depends only on offline mode, so the queue menu can open even when
            // generation itself is disabled.
            SplitButtonDefaults.TrailingButton(
                checked = showMenu,
                onCheckedChange = { showMenu = it },
                enabled = !isOfflineMode,
                shapes = trailingShapes,
                contentPadding = trailingPadding,
                modifier = Modifier.size(ButtonHeight)
            ) {
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowDown,
                    contentDescription = stringResource(R.string.content_description_queue_menu),
                    modifier = Modifier.rotate(chevronRotation)
                )
            }

            // Dismissing by an outside tap or back press resets showMenu, which also returns the
            // chevron to 0 degrees.
            DropdownMenuPopup(
                expanded = showMenu,
                onDismissRequest = { showMenu = false }
            ) {
                // The cancel group appears only when the user has a job they can cancel.
                val hasBottomGroup = canCancelOwnJob
                // The group count tells groupShape whether this first group stands alone (count 1)
                // or sits above a second group (count 2), so its corner shape matches.
                DropdownMenuGroup(
                    shapes = MenuDefaults.groupShape(
                        index = 0,
                        count = if (hasBottomGroup) 2 else 1
                    )
                ) {
                    // Each item closes the menu before invoking its callback, so the popup is
                    // already hidden when the action runs.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.menu_add_to_front_of_queue)) },
                        onClick = { showMenu = false; onAddToFrontOfQueue() },
                        shape = MenuDefaults.itemShape(index = 0, count = 1).shape,
                        leadingIcon = { Icon(Icons.Filled.VerticalAlignTop, contentDescription = null) }
                    )
                }
                if (hasBottomGroup) {
                    Spacer(Modifier.height(MenuDefaults.GroupSpacing))
                    // Index 1 of 2 shapes this as the lower of the two groups.
                    DropdownMenuGroup(shapes = MenuDefaults.groupShape(index = 1, count = 2)) {
                        // The error color marks cancellation as a destructive action, applied to
                        // both its text and its icon.
                        val errorColor = MaterialTheme.colorScheme.error
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.menu_cancel_my_job)) },
                            onClick = { showMenu = false; onCancelOwnJob() },
                            shape = MenuDefaults.itemShape(index = 0, count = 1).shape,
                            leadingIcon = { Icon(Icons.Filled.Close, contentDescription = null) },
                            colors = MenuDefaults.itemColors(
                                textColor = errorColor,
                                leadingIconColor = errorColor
                            )
                        )
                    }
                }
            }
        }
    }
}
