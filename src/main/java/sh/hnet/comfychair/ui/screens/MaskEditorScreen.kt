/*
 * Shows a full-screen mask editor whose shared state lives in the MaskEditorStateHolder singleton
 * rather than in parameters or local state. The source image, mask paths, brush size and eraser
 * flag are read from the holder and passed down to the paint canvas and the toolbar controls. Each
 * user action updates the holder where a setter exists and then calls the matching optional
 * callback on the holder, so the holder and any listener both learn of the change. Only the open
 * or closed state of the two dropdown menus is kept locally, and onClose is the only value the
 * caller passes in.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.InvertColors
import androidx.compose.material.icons.filled.LineWeight
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingToolbarColors
import androidx.compose.material3.HorizontalFloatingToolbar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.cache.MaskEditorStateHolder
import sh.hnet.comfychair.ui.components.ImageScaleMode
import sh.hnet.comfychair.ui.components.MaskPaintCanvas

/**
 * Full-screen mask painting editor using Material Design 3 floating toolbars.
 *
 * Reads and updates its state through [MaskEditorStateHolder].
 * - A [HorizontalFloatingToolbar] at the bottom exposes the tool controls: a connected
 *   brush/eraser [ToggleButton] pair, a brush-size dropdown revealing the size [Slider], and a
 *   "more options" dropdown with the clear and invert actions.
 * - A [FloatingActionButton] pinned to the bottom-end closes the editor.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun MaskEditorScreen(
    onClose: () -> Unit
) {
    // With no source image the function returns before emitting anything, so not even the close
    // button appears; the holder must have sourceImage set before this screen is shown.
    val sourceImage = MaskEditorStateHolder.sourceImage ?: return
    // These values are read from the holder during composition and drive the controls directly, so
    // the toggles, slider and label always show the holder's values and never a local copy.
    val maskPaths = MaskEditorStateHolder.maskPaths
    val brushSize = MaskEditorStateHolder.brushSize
    val isEraserMode = MaskEditorStateHolder.isEraserMode

    // Menu flags use remember rather than rememberSaveable, so both menus start closed again
    // whenever the screen leaves and re-enters composition.
    var brushSizeMenuExpanded by remember { mutableStateOf(false) }
    var moreOptionsMenuExpanded by remember { mutableStateOf(false) }

    // Box children are drawn in declaration order, so the toolbar and close button sit above the
    // canvas. Finished strokes go only to the holder's optional onPathAdded callback; this screen
    // never appends to maskPaths itself, so the list grows only if whoever owns that callback adds
    // the path.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim),
        contentAlignment = Alignment.TopStart
    ) {
        // The paint canvas fills the whole screen.
        MaskPaintCanvas(
            sourceImage = sourceImage,
            maskPaths = maskPaths,
            brushSize = brushSize,
            isEraserMode = isEraserMode,
            onPathAdded = { path, isEraser, size ->
                MaskEditorStateHolder.onPathAdded?.invoke(path, isEraser, size)
            },
            scaleMode = ImageScaleMode.FIT_CENTER,
            modifier = Modifier.fillMaxSize()
        )

        // Floating horizontal toolbar at bottom center
        HorizontalFloatingToolbar(
            expanded = true,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 28.dp),
            colors = FloatingToolbarColors(
                MaterialTheme.colorScheme.surfaceContainerHigh,
                MaterialTheme.colorScheme.onSurface,
                MaterialTheme.colorScheme.secondaryContainer,
                MaterialTheme.colorScheme.onSecondaryContainer
            )
        ) {
            // Min intrinsic height keeps every toolbar item in one row of equal height, so the
            // toggle pair and the icon buttons line up vertically.
            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Paint / Erase connected toggle group
                Row(
                    horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween),
                    verticalAlignment = Alignment.Top
                ) {
                    // The pair acts as a radio choice because each button's checked value is
                    // derived from isEraserMode. Tapping the button that is already checked sends
                    // checked = false, which is ignored, so one mode always stays selected; for
                    // example, in paint mode a tap on the brush does nothing.
                    ToggleButton(
                        checked = !isEraserMode,
                        onCheckedChange = { checked ->
                            if (checked) {
                                // The holder is updated before the callback runs, so a listener
                                // that reads the holder sees the new mode already in place.
                                MaskEditorStateHolder.updateEraserMode(false)
                                MaskEditorStateHolder.onEraserModeChange?.invoke(false)
                            }
                        },
                        shapes = ButtonGroupDefaults.connectedLeadingButtonShapes()
                    ) {
                        Icon(
                            imageVector = Icons.Default.Brush,
                            contentDescription = stringResource(R.string.option_paint_mode)
                        )
                    }

                    ToggleButton(
                        checked = isEraserMode,
                        onCheckedChange = { checked ->
                            if (checked) {
                                // Same order as the paint button: update the holder first, then
                                // notify the optional listener with true.
                                MaskEditorStateHolder.updateEraserMode(true)
                                MaskEditorStateHolder.onEraserModeChange?.invoke(true)
                            }
                        },
                        shapes = ButtonGroupDefaults.connectedTrailingButtonShapes()
                    ) {
                        Icon(
                            painter = painterResource(id = R.drawable.ink_eraser_24px),
                            contentDescription = stringResource(R.string.option_eraser_mode)
                        )
                    }
                }

                // Brush size dropdown
                Box(contentAlignment = Alignment.TopStart) {
                    // Opening only sets the local flag; the DropdownMenu below anchors to the
                    // surrounding Box, so it appears next to this button.
                    IconButton(onClick = { brushSizeMenuExpanded = true }) {
                        Icon(
                            imageVector = Icons.Default.LineWeight,
                            contentDescription = stringResource(R.string.label_brush_size)
                        )
                    }
                    DropdownMenu(
                        expanded = brushSizeMenuExpanded,
                        onDismissRequest = { brushSizeMenuExpanded = false }
                    ) {
                        // Labeled slider for the brush size
                        Column(modifier = Modifier.padding(16.dp).width(200.dp)) {
                            // The label truncates the size with toInt, so a size of 57.8 reads as
                            // 57 after the brush-size string and a colon.
                            Text(
                                text = "${stringResource(R.string.label_brush_size)}: ${brushSize.toInt()}",
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // The state is created once with zero steps, so the slider moves
                            // continuously across 20 to 200 instead of snapping to fixed values.
                            val sliderState = remember { SliderState(0f, 0, 20f..200f) }
                            // This line runs on every recomposition and copies the holder's size
                            // into the slider, so the thumb shows the holder's value even when the
                            // size is changed somewhere other than this slider.
                            sliderState.value = brushSize
                            // Each drag value goes to the holder first and then to the optional
                            // listener; the next recomposition writes it back through the line
                            // above, so the thumb and label stay in step with the holder.
                            Slider(
                                state = sliderState,
                                onValueChange = { newSize ->
                                    MaskEditorStateHolder.updateBrushSize(newSize)
                                    MaskEditorStateHolder.onBrushSizeChange?.invoke(newSize)
                                }
                            )
                        }
                    }
                }

                // More options (clear, invert)
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { moreOptionsMenuExpanded = true }) {
                        Icon(
                            imageVector = Icons.Default.MoreVert,
                            contentDescription = stringResource(R.string.button_more_options)
                        )
                    }
                    // Both items close the menu after calling their action. The actions are only
                    // holder callbacks, so if a callback is null the tap just closes the menu and
                    // leaves the mask unchanged.
                    DropdownMenu(
                        expanded = moreOptionsMenuExpanded,
                        onDismissRequest = { moreOptionsMenuExpanded = false }
                    ) {
                        // Clear mask, shown in the error color
                        DropdownMenuItem(
                            leadingIcon = {
                                Icon(
                                    imageVector = Icons.Default.Clear,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.error
                                )
                            },
                            text = {
                                Text(
                                    text = stringResource(R.string.button_clear_mask),
                                    color = MaterialTheme.colorScheme.error
                                )
                            },
                            onClick = {
                                MaskEditorStateHolder.onClearMask?.invoke()
                                moreOptionsMenuExpanded = false
                            }
                        )

                        // Inversion is left entirely to the holder's onInvertMask listener; this
                        // screen changes neither maskPaths nor the eraser mode here.
                        DropdownMenuItem(
                            leadingIcon = {
                                Icon(
                                    imageVector = Icons.Default.InvertColors,
                                    contentDescription = null
                                )
                            },
                            text = { Text(stringResource(R.string.button_invert_mask)) },
                            onClick = {
                                MaskEditorStateHolder.onInvertMask?.invoke()
                                moreOptionsMenuExpanded = false
                            }
                        )
                    }
                }
            }
        }

        // FAB to close the mask editor
        FloatingActionButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 32.dp),
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer
        ) {
            // The close button calls onClose directly and leaves the holder's fields as they are,
            // so any reset of the editor state is up to the caller.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = stringResource(R.string.content_description_close)
            )
        }
    }
}
