/*
 * Lets the user set a LoRA strength in three ways: typing into a text field, pressing −/+ buttons,
 * or dragging a slider that covers a ten-unit window of the strength range. The windowStart state,
 * saved per entryKey, is shared by all three. The buttons move it through stepDown and stepUp, a
 * committed typed value and any outside change reset it through windowFor, and the slider maps its
 * 0..10 offset onto it. The component never stores the strength itself; it reports each change
 * through onStrengthChange and shows whatever strength the caller passes back in. StrengthStepper
 * draws the field and buttons, and ZeroAnchoredTrack draws the slider track as two fills split at
 * the handle, with tick marks.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.util.LoraStrengthMath

/**
 * Only the button text and the spoken button descriptions use this number; the size of each step
 * comes from LoraStrengthMath.stepDown and stepUp.
 */
private const val STEP_LABEL_AMOUNT = 10

/**
 * Edits a LoRA strength through a text field with step buttons and a slider that shows a
 * window of the strength range. The window position is saved per [entryKey].
 */
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
fun LoraStrengthControl(
    entryKey: String,
    strength: Float,
    onStrengthChange: (Float) -> Unit,
    modifier: Modifier = Modifier
) {
    // Window arithmetic below is done in Double, and results go back to Float only when they are
    // reported.
    val value = strength.toDouble()
    // Width of the strength range the slider shows at once.
    val windowSize = 10.0
    // Keyed on entryKey, so each entry keeps its own window across recomposition and saved-state
    // restore, while a new key starts over from the current value.
    var windowStart by rememberSaveable(entryKey) {
        mutableDoubleStateOf(LoraStrengthMath.windowFor(value))
    }

    // Moves the window when the value falls outside it.
    LaunchedEffect(value) {
        // Runs whenever the incoming strength changes, including changes made outside this
        // control. Both bounds are inclusive: with windowStart 0, a value of 10 keeps the window,
        // while 10.5 calls windowFor(10.5).
        if (
            value < windowStart ||
            value > windowStart + windowSize
        ) {
            windowStart = LoraStrengthMath.windowFor(value)
        }
    }

    // isEditing follows the field's focus and decides whether the field shows the draft or the
    // formatted stored strength; neither value survives a configuration change, because plain
    // remember is used.
    var isEditing by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf(TextFieldValue("")) }

    // Errors show only while editing, so the message disappears as soon as focus leaves, even if
    // the draft was rejected.
    val isError = isEditing && LoraStrengthMath.isError(draft.text)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label line doubles as the error message. In the error state it gives the MIN and
            // MAX bounds in a smaller, error-coloured style, cut to one line.
            Text(
                text = if (isError) {
                    stringResource(
                        R.string.error_lora_strength_range,
                        LoraStrengthMath.formatBound(LoraStrengthMath.MIN),
                        LoraStrengthMath.formatBound(LoraStrengthMath.MAX)
                    )
                } else {
                    stringResource(R.string.label_lora_strength)
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 4.dp),
                color = if (isError) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = if (isError) {
                    MaterialTheme.typography.bodySmall
                } else {
                    MaterialTheme.typography.bodyMedium
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // Outside editing, a fresh TextFieldValue is built from the stored strength on each
            // recomposition, so no cursor or selection is kept for it.
            val fieldValue = if (isEditing) draft else TextFieldValue(LoraStrengthMath.format(value))

            // A negative strength is coloured differently from a positive one.
            val isNegative = !isEditing && value < 0.0

            // Whether each button is enabled depends on windowStart, not on the strength itself.
            val canStepDown = LoraStrengthMath.canStepDown(windowStart)
            val canStepUp = LoraStrengthMath.canStepUp(windowStart)

            // Each keystroke passes through filterInput and only updates the draft; nothing is
            // reported to the caller until focus leaves the field.
            val onValueChange: (TextFieldValue) -> Unit = { newValue ->
                draft = newValue.copy(text = LoraStrengthMath.filterInput(newValue.text))
            }

            // In both step handlers, windowStart is set from the returned pair before the new
            // strength is reported, so the LaunchedEffect check then compares against the new
            // window.
            StrengthStepper(
                text = fieldValue,
                isNegative = isNegative,
                isError = isError,
                canDecrease = canStepDown,
                canIncrease = canStepUp,
                onDecrease = {
                    val (newStrength, newWindow) = LoraStrengthMath.stepDown(value, windowStart)
                    windowStart = newWindow
                    onStrengthChange(newStrength.toFloat())
                },
                onIncrease = {
                    val (newStrength, newWindow) = LoraStrengthMath.stepUp(value, windowStart)
                    windowStart = newWindow
                    onStrengthChange(newStrength.toFloat())
                },
                onTextChange = onValueChange,
                onFocusChange = { isFocused ->
                    if (isFocused && !isEditing) {
                        // The draft is seeded only on the change from unfocused to focused, with
                        // all its text selected so typing replaces it; a repeated focus event
                        // cannot wipe text already typed. isEditing is assigned only after both
                        // checks, so each check compares against the previous focus state.
                        val text = LoraStrengthMath.draftOf(value)
                        draft = TextFieldValue(text, selection = TextRange(0, text.length))
                    }
                    if (!isFocused && isEditing) {
                        // Text that does not parse is dropped. The strength stays unchanged, and
                        // the field shows the stored value again once isEditing turns false.
                        LoraStrengthMath.parse(draft.text)?.let { parsed ->
                            val clamped = LoraStrengthMath.clamp(parsed)
                            // The window is set here rather than left to the LaunchedEffect,
                            // because a clamped value equal to the current strength would not
                            // change value, and the effect would not run again.
                            windowStart = LoraStrengthMath.windowFor(clamped)
                            onStrengthChange(clamped.toFloat())
                        }
                    }
                    isEditing = isFocused
                }
            )
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // These labels show the current window's bounds, not the overall MIN and MAX.
            val lowerLabel = LoraStrengthMath.formatBound(windowStart)
            val upperLabel = LoraStrengthMath.formatBound(windowStart + windowSize)
            // True when the whole window lies at or below zero; for example, windowStart −10 gives
            // an upper bound of 0.
            val upperIsEnd = windowStart + windowSize <= 0.0

            // The spoken slider description names the window bounds, and the state description
            // below gives the strength itself.
            val contentDescription = stringResource(
                R.string.content_description_lora_strength_slider,
                lowerLabel,
                upperLabel
            )

            // Slider positions are offsets from the window's start.
            val trackRange = 0f..(windowSize.toFloat())
            // trackRange is always 0..10 here, so the remember key never changes and one
            // SliderState is reused; zero steps means the slider moves continuously.
            val sliderState = remember(trackRange) {
                SliderState(0f, 0, trackRange)
            }
            // Written on every recomposition, so the handle follows the stored strength. With
            // windowStart −10 and strength −3, the offset is 7. With windowStart 0 and strength
            // 12.5, the handle is held at 10 until the effect moves the window.
            sliderState.value = (value - windowStart).toFloat()
                .coerceIn(trackRange.start, trackRange.endInclusive)

            // A drag offset is turned into a strength through fromSlider using the current
            // windowStart, and the window is not changed here.
            Slider(
                state = sliderState,
                onValueChange = { offset ->
                    val newValue = LoraStrengthMath.fromSlider(windowStart, offset.toDouble())
                    onStrengthChange(newValue.toFloat())
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics {
                        this.contentDescription = contentDescription
                        stateDescription = LoraStrengthMath.format(value)
                    },
                track = { trackState ->
                    ZeroAnchoredTrack(
                        state = trackState,
                        anchorAtEnd = upperIsEnd,
                        tickEvery = 1f
                    )
                }
            )

            // Bounds of the current window under the slider's ends.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // "tnum" asks the font for tabular figures, so the labels keep the same width as
                // their digits change.
                val captionStyle = MaterialTheme.typography.bodySmall.copy(
                    fontFeatureSettings = "tnum"
                )
                Text(
                    text = lowerLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = captionStyle
                )
                Text(
                    text = upperLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = captionStyle
                )
            }
        }
    }
}

/**
 * A text field for the strength, with step buttons as its leading and trailing icons.
 */
@Composable
@Suppress("LongParameterList")
private fun StrengthStepper(
    text: TextFieldValue,
    isNegative: Boolean,
    isError: Boolean,
    canDecrease: Boolean,
    canIncrease: Boolean,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
    onTextChange: (TextFieldValue) -> Unit,
    onFocusChange: (Boolean) -> Unit
) {
    // The Done key clears focus, which sends onFocusChange(false); that is the point where the
    // caller commits the draft.
    val focusManager = LocalFocusManager.current
    val stepTextStyle = MaterialTheme.typography.labelLarge.copy(
        fontWeight = FontWeight.Medium,
        fontFeatureSettings = "tnum"
    )
    // The strength label is reused as the field's content description.
    val label = stringResource(R.string.label_lora_strength)
    val decreaseDescription = stringResource(
        R.string.content_description_lora_strength_decrease,
        STEP_LABEL_AMOUNT
    )
    val increaseDescription = stringResource(
        R.string.content_description_lora_strength_increase,
        STEP_LABEL_AMOUNT
    )

    // Focus events are the only way typed text is committed. An unfocused event while not editing
    // does nothing in the caller. All icon colours are set to onSurfaceVariant, so the step
    // buttons keep their colour in the error state.
    OutlinedTextField(
        value = text,
        onValueChange = onTextChange,
        modifier = Modifier
            .width(196.dp)
            .onFocusChanged { onFocusChange(it.isFocused) }
            .semantics { contentDescription = label },
        leadingIcon = {
            IconButton(
                onClick = onDecrease,
                enabled = canDecrease,
                modifier = Modifier.semantics {
                    contentDescription = decreaseDescription
                }
            ) {
                Text(
                    text = "−$STEP_LABEL_AMOUNT",
                    style = stepTextStyle
                )
            }
        },
        trailingIcon = {
            IconButton(
                onClick = onIncrease,
                enabled = canIncrease,
                modifier = Modifier.semantics {
                    contentDescription = increaseDescription
                }
            ) {
                Text(
                    text = "+$STEP_LABEL_AMOUNT",
                    style = stepTextStyle
                )
            }
        },
        isError = isError,
        singleLine = true,
        shape = RoundedCornerShape(28.dp),
        textStyle = MaterialTheme.typography.bodyLarge.copy(
            color = if (isNegative) {
                // Applies only when the caller passes isNegative, which is false while editing, so
                // typed text always uses onSurface.
                MaterialTheme.colorScheme.tertiary
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            fontFeatureSettings = "tnum",
            textAlign = TextAlign.Center
        ),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Decimal,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(
            onDone = { focusManager.clearFocus() }
        ),
        colors = OutlinedTextFieldDefaults.colors(
            focusedLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
            unfocusedLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
            errorLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
            focusedTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
            unfocusedTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
            errorTrailingIconColor = MaterialTheme.colorScheme.onSurfaceVariant
        )
    )
}

/**
 * A slider track split at the handle: one side is filled with primary, the other with
 * secondaryContainer, chosen from [anchorAtEnd] and the layout direction. Tick marks are
 * drawn every [tickEvery] along the track range.
 */
@Composable
@Suppress("LongParameterList")
private fun ZeroAnchoredTrack(
    state: SliderState,
    anchorAtEnd: Boolean,
    tickEvery: Float,
    trackHeight: Dp = 16.dp,
    thumbGap: Dp = 6.dp,
    thumbWidth: Dp = 4.dp
) {
    // primary and secondaryContainer fill the two sides of the handle; stop colours ticks over the
    // primary fill, and beyond colours ticks over the other fill.
    val primary = MaterialTheme.colorScheme.primary
    val safe = MaterialTheme.colorScheme.secondaryContainer
    val stop = MaterialTheme.colorScheme.onPrimary
    val beyond = MaterialTheme.colorScheme.onSecondaryContainer
    // In right-to-left layouts every x position is mirrored, so the range start is drawn at the
    // right edge.
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    val range = state.trackRange
    val span = range.endInclusive - range.start
    // In this file the range is 0..10, so span is 10; a value of 7 gives a fraction of 0.7.
    val fraction = ((state.value - range.start) / span).coerceIn(0f, 1f)

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(trackHeight)
    ) {
        // Maps a fraction of the range to pixels: on a 300 px track, 0.3 gives 90 left to right
        // and 210 right to left.
        fun xOf(rangeFraction: Float): Float =
            size.width * if (isRtl) 1f - rangeFraction else rangeFraction

        val trackH = size.height
        val trackW = size.width
        val radius = trackH / 2f
        val innerRadius = 2.dp.toPx()

        // The handle and its gaps are centred on this point; the track between the two
        // edges is left undrawn.
        val thumbX = xOf(fraction)
        // Half the undrawn gap around the handle: with the defaults, 6 dp plus 2 dp leaves 8 dp on
        // each side of its centre.
        val thumbHalf = thumbGap.toPx() + thumbWidth.toPx() / 2f

        val leftEdge = thumbX - thumbHalf
        // Each fill is clamped to the track, so a handle at either end leaves nothing to draw on
        // that side.
        val leftFill = leftEdge.coerceAtLeast(0f)
        val rightEdge = thumbX + thumbHalf
        val rightFill = rightEdge.coerceAtMost(trackW)

        // True when primary goes on the left. Left to right with a window above zero, primary runs
        // from the left edge to the handle. With anchorAtEnd it runs from the handle to the right
        // edge instead, and right-to-left layouts swap both cases.
        val anchoredSide = anchorAtEnd == isRtl
        val leftColor = if (anchoredSide) primary else safe
        val rightColor = if (anchoredSide) safe else primary

        // Skipped when the handle gap reaches the left edge, so no zero-width shape is drawn.
        if (leftFill > 0f) {
            drawRoundRect(
                color = leftColor,
                topLeft = Offset(0f, 0f),
                size = Size(leftFill, trackH),
                cornerRadius = CornerRadius(radius)
            )
        }

        // Skipped when the handle gap reaches the right edge.
        if (rightFill < trackW) {
            drawRoundRect(
                color = rightColor,
                topLeft = Offset(rightFill, 0f),
                size = Size(trackW - rightFill, trackH),
                cornerRadius = CornerRadius(radius)
            )
        }

        // Squares off each fill's inner end next to the handle.
        if (leftFill > radius) {
            // An overlay one radius wide with small 2 dp corners covers the large rounded inner
            // end. It is drawn only when the fill is wider than the radius, so it cannot reach
            // past the track's start.
            val innerX = leftFill - radius
            drawRoundRect(
                color = leftColor,
                topLeft = Offset(innerX, 0f),
                size = Size(radius, trackH),
                cornerRadius = CornerRadius(innerRadius)
            )
        }
        // The same squared-off inner end for the right fill, with the same width check against the
        // track's end.
        if (trackW - rightFill > radius) {
            drawRoundRect(
                color = rightColor,
                topLeft = Offset(rightFill, 0f),
                size = Size(radius, trackH),
                cornerRadius = CornerRadius(innerRadius)
            )
        }

        // Tick marks, skipped where the handle covers them.
        val tickRadius = 2.dp.toPx()
        // Ticks start one step in and stop before the end, so none is drawn at either end; the
        // 0.0001 margin stops a float sum landing just under the end from adding one there. For
        // 0..10 with a step of 1, this draws ticks 1 through 9.
        var tick = range.start + tickEvery
        val lastTick = range.endInclusive - 0.0001f
        while (tick < lastTick) {
            val tickFraction = (tick - range.start) / span
            val tickTrackX = xOf(tickFraction)
            // Ticks inside the gap around the handle are left out.
            if (tickTrackX < leftEdge || tickTrackX > rightEdge) {
                // The tick colour depends on which side of the handle it sits on, relative to
                // where the primary fill was placed.
                val overPrimaryFill = if (anchoredSide) tickTrackX < thumbX else tickTrackX > thumbX
                drawCircle(
                    color = if (overPrimaryFill) stop else beyond,
                    radius = tickRadius,
                    center = Offset(tickTrackX, radius)
                )
            }
            // The position grows by repeated float addition, and the margin on lastTick absorbs
            // the rounding this builds up.
            tick += tickEvery
        }
    }
}
