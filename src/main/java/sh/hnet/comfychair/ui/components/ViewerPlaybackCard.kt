package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowRightAlt
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material3.FloatingToolbarDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import kotlinx.coroutines.delay

/**
 * M3 Expressive floating media card for the viewer's video page. The surface's in-bounds area
 * owns every tap (see the Surface modifier), so nothing reaches the pager or KeyedZoomImage.
 */
@Composable
fun ViewerPlaybackCard(onInteraction: () -> Unit, onDraggingChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val playback by SharedVideoPlayer.state.collectAsState()
    var positionMs by remember { mutableLongStateOf(SharedVideoPlayer.positionMs()) }
    // Null when no drag is in progress; otherwise holds the thumb value in ms.
    var scrubMs by remember { mutableStateOf<Float?>(null) }
    // Whether playback was running when the slider drag began; playback is paused for the
    // drag and resumed on release only if it was running beforehand.
    var wasPlaying by remember { mutableStateOf(false) }
    // True while a touch gesture is ON the slider widget, so the card's tap filter can let the
    // slider keep the whole press (tap-to-seek) instead of being told to go idle.
    val gestureOnSlider = remember { BooleanArray(1) }
    // This value is only used as a key that restarts the position refresh after each user action.
    val actionCount = remember { mutableIntStateOf(0) }

    // Keys restart this loop whenever play state, duration, end state or actionCount change. While
    // paused it reads the position once and exits; while playing it polls every 100 ms until a key
    // change cancels it.
    LaunchedEffect(playback.isPlaying, playback.durationMs, playback.ended, actionCount.intValue) {
        do {
            positionMs = SharedVideoPlayer.positionMs()
            if (playback.isPlaying) delay(100)
        } while (playback.isPlaying)
    }

    val duration = playback.durationMs
    // While dragging, the readout follows the thumb rather than the player's reported position.
    val shownMs = scrubMs?.toLong() ?: positionMs
    // This placeholder is shown until the duration is known.
    val durationLabel = duration?.let { formatPlaybackTime(it, true) } ?: "–:––"
    val timeLabel = formatPlaybackTime(shownMs)
    // Falls back to 24 fps when the frame rate is unknown, giving about 41.7 ms per frame.
    val frameMs = 1000f / (playback.frameRate ?: 24f)
    // Previous-frame is disabled at 0 ms or before.
    val atStart = shownMs <= 0
    // End is reached within one frame of the duration. For example, at 24 fps with duration 10000
    // ms, any shown position from about 9958 ms disables next-frame.
    val atEnd = playback.ended || (duration != null && shownMs >= duration - frameMs)

    Surface(
        modifier = modifier
            .widthIn(max = 600.dp)
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .pointerInput(Unit) {
                // Swallow the whole tap gesture so it never reaches the pager or
                // KeyedZoomImage. A press the slider owns is let go fully so it can
                // scrub/tap-to-seek; other presses are consumed through to the release.
                awaitEachGesture {
                    // requireUnconsumed = false lets the card see presses that a child button or
                    // the slider has already consumed.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // The slider's Initial-pass handler runs before this Main-pass handler, so the
                    // flag is already set when a press lands on the slider. Only presses elsewhere
                    // are consumed here.
                    if (!gestureOnSlider[0]) {
                        down.consume()
                        // Down and up (or cancel) are both consumed, so no part of the tap leaks
                        // to handlers behind the card.
                        val up = waitForUpOrCancellation()
                        if (up != null) {
                            up.consume()
                            down.consume()
                        } else {
                            down.consume()
                        }
                    }
                }
            },
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        contentColor = MaterialTheme.colorScheme.onSurface,
        shadowElevation = FloatingToolbarDefaults.ContainerExpandedElevation,
    ) {
        Column(modifier = Modifier.padding(top = 12.dp, bottom = 8.dp)) {
            val positionLabel = stringResource(R.string.video_position)
            val sliderDescription = stringResource(R.string.content_description_video_position, timeLabel, durationLabel)
            val seekBackLabel = stringResource(R.string.video_back_5s)
            val seekForwardLabel = stringResource(R.string.video_forward_5s)
            // SliderState fixes its range when built, so it is recreated when duration changes.
            // The fallback 0..1 keeps the range non-empty while duration is unknown and the slider
            // is disabled.
            val sliderState = remember(duration) {
                SliderState(value = 0f, trackRange = 0f..(duration ?: 1L).toFloat())
            }
            // The state is set from the shown position on every composition. A position past the
            // range is clamped, for example 10050 ms becomes 10000 when duration is 10000.
            sliderState.value = shownMs.toFloat().coerceIn(0f, (duration ?: 1L).toFloat())
            Slider(
                state = sliderState,
                onValueChange = { value ->
                    if (scrubMs == null) {
                        // scrubMs is still null only on the first change of a drag. Playback is
                        // paused and the scrub is started once, not once per move.
                        onDraggingChange(true)
                        // Read before the toggle below, so it records whether playback was running
                        // before the drag.
                        wasPlaying = playback.isPlaying
                        if (playback.isPlaying) SharedVideoPlayer.togglePlayback()
                        SharedVideoPlayer.startScrub()
                    }
                    scrubMs = value
                    SharedVideoPlayer.scrubTo(value.toLong())
                },
                onValueChangeFinished = {
                    scrubMs?.let { SharedVideoPlayer.endScrub(it.toLong()) }
                    scrubMs = null
                    if (wasPlaying) SharedVideoPlayer.togglePlayback()
                    wasPlaying = false
                    onDraggingChange(false)
                    interact(onInteraction, actionCount) { }
                },
                enabled = duration != null,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            // Initial pass, so we see the press before the Slider consumes it;
                            // the card reads this to let slider-owned gestures through.
                            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                            gestureOnSlider[0] = true
                            // A release or a cancel clears the flag, so the next press off the
                            // slider is swallowed by the card again.
                            waitForUpOrCancellation(pass = PointerEventPass.Initial)
                            gestureOnSlider[0] = false
                        }
                    }
                    .semantics {
                        contentDescription = positionLabel
                        stateDescription = sliderDescription
                        if (duration != null) {
                            customActions = listOf(
                                CustomAccessibilityAction(seekBackLabel) {
                                    interact(onInteraction, actionCount) {
                                        // Seeks from the last polled position and clamps at 0 ms.
                                        SharedVideoPlayer.seekTo((positionMs - 5000L).coerceAtLeast(0L))
                                    }
                                    // Returning true reports the action as handled.
                                    true
                                },
                                CustomAccessibilityAction(seekForwardLabel) {
                                    interact(onInteraction, actionCount) {
                                        // Clamped to duration, which is known to be non-null
                                        // inside this branch.
                                        SharedVideoPlayer.seekTo((positionMs + 5000L).coerceAtMost(duration))
                                    }
                                    true
                                },
                            )
                        }
                    },
                track = { trackState -> SliderDefaults.Track(sliderState = trackState) },
            )

            // Readouts sit to the LEFT of the centered transport row, which stays centered
            // even though the row on the right has more width of its own.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.weight(1f).padding(start = 12.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // Both readouts share one style and baseline to avoid the
                    // mixed-font misalignment problem.
                    Text(
                        text = buildAnnotatedString {
                            append(timeLabel)
                            withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurfaceVariant)) {
                                append(" / $durationLabel")
                            }
                        },
                        style = MaterialTheme.typography.labelLarge.copy(fontFeatureSettings = "tnum"),
                        maxLines = 2,
                        // The slider element already speaks the position; don't duplicate it.
                        modifier = Modifier.semantics {
                            contentDescription = ""
                        },
                    )
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    FrameStepButton(
                        icon = Icons.Rounded.ChevronLeft,
                        label = stringResource(R.string.video_previous_frame),
                        enabled = duration != null && !atStart,
                        onStep = { interact(onInteraction, actionCount) { SharedVideoPlayer.stepFrame(-1) } },
                    )
                    // The label names the action the button performs next, not the current state.
                    val playLabel = stringResource(if (playback.isPlaying) R.string.content_description_pause_video else R.string.content_description_play_video)
                    FilledIconButton(
                        onClick = { interact(onInteraction, actionCount) { SharedVideoPlayer.togglePlayback() } },
                        modifier = Modifier.size(48.dp),
                        enabled = duration != null,
                        shapes = IconButtonDefaults.shapes(),
                    ) {
                        // A loading indicator replaces the icon until the duration is known, and
                        // the button stays disabled meanwhile.
                        if (duration == null) {
                            LoadingIndicator(modifier = Modifier.size(24.dp))
                        } else {
                            Icon(
                                if (playback.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                                contentDescription = playLabel,
                            )
                        }
                    }
                    FrameStepButton(
                        icon = Icons.Rounded.ChevronRight,
                        label = stringResource(R.string.video_next_frame),
                        enabled = duration != null && !atEnd,
                        onStep = { interact(onInteraction, actionCount) { SharedVideoPlayer.stepFrame(1) } },
                    )
                }

                // The right group is heavier than the left (smaller visible slot at the row's end),
                // so it carries less padding to look visually symmetric with the 12.dp readouts.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Toggle buttons read their state through checked/container color. The global
                    // default also styles them as selected (leave behind a coloured pill), so local
                    // colors with a flat onSurface content color are used here instead.
                    val toggleColors = IconButtonDefaults.iconToggleButtonColors(
                        checkedContentColor = MaterialTheme.colorScheme.onSurface,
                    )
                    // A disabled IconToggleButton tints its content at 0.38 alpha, so the icon itself
                    // already reads as muted — the sound icon always uses onSurface and carries the
                    // checked-state background only, mirroring the loop icon below.
                    val audioAbsent = playback.hasAudio == false
                    // hasAudio has three states: true, false, or null when not yet known. Only
                    // false switches the label to no sound.
                    val soundLabel = stringResource(
                        when {
                            audioAbsent -> R.string.video_no_sound
                            else -> R.string.video_sound
                        },
                    )
                    val soundState = stringResource(if (playback.muted) R.string.video_sound_off else R.string.video_sound_on)
                    // The toggle is shown unchecked when audio is absent. It is enabled only when
                    // hasAudio is true, so an unknown audio state also disables it.
                    IconToggleButton(
                        checked = !playback.muted && !audioAbsent,
                        onCheckedChange = { unmuted ->
                            interact(onInteraction, actionCount) { SharedVideoPlayer.setMuted(!unmuted) }
                        },
                        enabled = playback.hasAudio == true,
                        colors = toggleColors,
                        modifier = Modifier.semantics {
                            contentDescription = soundLabel
                            // With no audio the label already says so, and a sound on/off state
                            // would contradict it.
                            if (!audioAbsent) stateDescription = soundState
                        },
                    ) {
                        Icon(
                            if (audioAbsent || playback.muted) Icons.AutoMirrored.Rounded.VolumeOff
                            else Icons.AutoMirrored.Rounded.VolumeUp,
                            contentDescription = null,
                        )
                    }
                    val loopLabel = stringResource(R.string.video_loop)
                    val loopState = stringResource(if (playback.loop) R.string.video_loop_on else R.string.video_loop_off)
                    IconToggleButton(
                        checked = playback.loop,
                        onCheckedChange = { looped ->
                            interact(onInteraction, actionCount) { SharedVideoPlayer.setViewerLoop(context, looped) }
                        },
                        modifier = Modifier.semantics {
                            contentDescription = loopLabel
                            stateDescription = loopState
                        },
                        colors = toggleColors,
                    ) {
                        // Both icons are decorative; the toggle's semantics carry the label and
                        // state.
                        Icon(
                            if (playback.loop) Icons.Rounded.Repeat else Icons.AutoMirrored.Rounded.ArrowRightAlt,
                            contentDescription = null,
                        )
                    }
                }
            }
        }
    }
}

/** Reports the interaction, runs [action] and bumps [count], which restarts the position refresh. */
private fun interact(onInteraction: () -> Unit, count: MutableIntState, action: () -> Unit) {
    onInteraction()
    action()
    // The bump comes after the action, so the restarted refresh reads the position the seek or
    // step produced, not the one before it.
    count.intValue++
}

/**
 * Frame-step button that auto-repeats while held: steps once immediately, and after a ~400 ms pause
 * steps continuously every ~80 ms until the finger is released. The initial [onStep] is tracked via
 * [pressStarted] so [onClick] skips it and does not fire a spurious second step.
 */
@Composable
private fun FrameStepButton(icon: ImageVector, label: String, enabled: Boolean, onStep: () -> Unit) {
    val hapticFeedback = LocalHapticFeedback.current
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    var pressStarted = remember { mutableStateOf(false) }
    // Releasing the press or losing enabled, for example reaching the last frame, cancels the
    // repeat loop.
    LaunchedEffect(isPressed, enabled) {
        if (!isPressed || !enabled) return@LaunchedEffect
        // Set before stepping so the click that follows on release is skipped, and the first step
        // is not applied twice.
        pressStarted.value = true
        // The haptic tick fires once per press, not on each repeated step.
        hapticFeedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
        onStep()
        // Held for one second, this gives a step at 0 ms and then steps at 400, 480 … 960 ms, nine
        // in all.
        delay(400)
        while (true) {
            onStep()
            delay(80)
        }
    }
    IconButton(
        onClick = {
            if (pressStarted.value) {
                pressStarted.value = false
            } else {
                // A click with no press interaction behind it never started the effect, so it
                // steps here.
                onStep()
            }
        },
        enabled = enabled,
        interactionSource = interactionSource,
    ) {
        Icon(icon, contentDescription = label)
    }
}
