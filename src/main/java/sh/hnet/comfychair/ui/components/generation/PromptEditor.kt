package sh.hnet.comfychair.ui.components.generation

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.BookmarkAdd
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.ToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.config.CommonGenerationState
import sh.hnet.comfychair.ui.components.shared.PromptPresetDropdown
import sh.hnet.comfychair.ui.components.shared.TooltipIconButton
import sh.hnet.comfychair.ui.components.shared.rememberSpellCheckVisualTransformation
import sh.hnet.comfychair.viewmodel.PromptPresetUiState
import sh.hnet.comfychair.viewmodel.PromptPresetViewModel

// Clear icon for the prompt field.
internal val clearIcon: @Composable () -> Unit =
    { Icon(Icons.Rounded.Close, stringResource(R.string.content_description_clear)) }

// Labels of the positive/negative prompt toggle buttons.
internal val positiveTabText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.tab_prompt_positive))
}

/**
 * Kept top-level like the positive label, so every recomposition passes the same lambda instance;
 * the string is still resolved inside the lambda on each composition, so a language change shows
 * up without rebuilding the value.
 */
internal val negativeTabText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.tab_prompt_negative))
}

// Content of the generate button: icon, spacing, label.
internal val generateButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Rounded.AutoAwesome,
        contentDescription = null,
        modifier = Modifier.size(ButtonDefaults.IconSize),
    )
    Spacer(Modifier.width(ButtonDefaults.IconSpacing))
    Text(stringResource(R.string.button_generate))
}

// Shape of the at-rest composer pill. Tapping the pill opens the full-screen
// editor in a Dialog.
private val ComposerShape = RoundedCornerShape(24.dp)

// ── At-rest composer + full-screen editor ───────────────────────────────────

/**
 * The at-rest prompt composer: a tap-to-open field pill that opens
 * [PromptEditor]. Shows the positive prompt, or the negative prompt for
 * workflows with only a negative field.
 *
 * A trailing clear button empties the field when it has content. The [preview]
 * thumbnail is shown in the editor header.
 */
@Composable
fun PromptDock(
    state: CommonGenerationState,
    onPositiveChange: (String) -> Unit,
    onNegativeChange: (String) -> Unit,
    preview: Bitmap?,
    presetViewModel: PromptPresetViewModel,
    presetUiState: PromptPresetUiState,
    spellCheckEnabled: Boolean,
    generateEnabled: Boolean,
    onGenerate: () -> Unit,
) {
    // A workflow with neither prompt shows no composer and no editor.
    if (!state.capabilities.hasPositivePrompt && !state.capabilities.hasNegativePrompt) return

    // Null means the editor is closed. Because the tab is saved, an open editor reopens on the
    // same tab after a configuration change.
    val activeTab = rememberSaveable { mutableStateOf<PromptTab?>(null) }

    // Any manual edit of the positive prompt means the active preset no longer
    // matches the field, so drop the preset highlight.
    val onPositiveEdited: (String) -> Unit = { text ->
        onPositiveChange(text)
        presetViewModel.clearActivePreset()
    }

    // When both prompts exist, the composer always shows the positive one. The negative prompt is
    // then reachable only through the editor's tab toggle.
    if (state.capabilities.hasPositivePrompt) {
        PromptComposer(
            text = state.positivePrompt,
            placeholderRes = R.string.hint_describe_generation,
            onOpen = { activeTab.value = PromptTab.POSITIVE },
            onClear = { onPositiveEdited("") },
            leading = { PromptLibraryButton(state.positivePrompt, presetViewModel, presetUiState) },
        )
    } else {
        // Negative-only: the composer itself edits the negative prompt.
        PromptComposer(
            text = state.negativePrompt,
            placeholderRes = R.string.hint_negative_prompt,
            onOpen = { activeTab.value = PromptTab.NEGATIVE },
            onClear = { onNegativeChange("") },
        )
    }

    // The editor's Generate also closes it. Positive edits made here go through onPositiveEdited,
    // so they clear the active preset as well.
    activeTab.value?.let { tab ->
        PromptEditor(
            initialTab = tab,
            hasPositive = state.capabilities.hasPositivePrompt,
            hasNegative = state.capabilities.hasNegativePrompt,
            positive = state.positivePrompt,
            onPositiveChange = onPositiveEdited,
            negative = state.negativePrompt,
            onNegativeChange = onNegativeChange,
            preview = preview,
            presetViewModel = presetViewModel,
            presetUiState = presetUiState,
            spellCheckEnabled = spellCheckEnabled,
            generateEnabled = generateEnabled,
            onGenerate = {
                onGenerate()
                activeTab.value = null
            },
            onDismiss = { activeTab.value = null },
        )
    }
}

/**
 * The shared at-rest field pill: an optional [leading] control (the
 * prompt-library button), the prompt text, and a trailing clear button
 * (shown only when there is text; a width-12 spacer otherwise). Tap anywhere
 * to open [onOpen].
 *
 * The pill is a read-only [Surface] with a click handler rather than a text
 * field.
 */
@Composable
private fun PromptComposer(
    text: String,
    placeholderRes: Int,
    onOpen: () -> Unit,
    onClear: () -> Unit,
    leading: (@Composable () -> Unit)? = null,
) {
    val promptPlaceholder = stringResource(placeholderRes)
    Surface(
        onClick = onOpen,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = ComposerShape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        // With a leading control the start padding shrinks to 4dp. Without one, 16dp lines the
        // text up with the pill's rounded edge.
        Row(
            modifier = Modifier
                .heightIn(min = 56.dp)
                .padding(start = if (leading != null) 4.dp else 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading?.invoke()
            Text(
                text = text.ifEmpty { promptPlaceholder },
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 12.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = MaterialTheme.typography.bodyLarge,
                color = if (text.isEmpty()) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
            )
            // The clear button appears only for non-empty text. It is therefore never shown next
            // to the placeholder.
            if (text.isNotEmpty()) {
                IconButton(onClick = onClear) {
                    Icon(
                        imageVector = Icons.Rounded.Cancel,
                        contentDescription = stringResource(R.string.content_description_clear),
                    )
                }
            } else {
                Spacer(Modifier.width(12.dp))
            }
        }
    }
}

/**
 * The save action receives the prompt passed in at this composition, so callers must pass the
 * current positive text.
 */
@Composable
private fun PromptLibraryButton(
    prompt: String,
    presetViewModel: PromptPresetViewModel,
    presetUiState: PromptPresetUiState,
) {
    PromptPresetDropdown(
        favorites = presetUiState.favorites,
        activePresetId = presetUiState.activePresetId,
        currentPromptIsEmpty = prompt.isEmpty(),
        onPresetSelected = { presetViewModel.onPresetSelected(it) },
        onOpenLibrary = { presetViewModel.showLibrary() },
        onSaveCurrentPrompt = { presetViewModel.showSaveDialog(prompt) },
        onResetPrompt = { presetViewModel.resetPrompt() },
    )
}

// ── Full-screen editor ──────────────────────────────────────────────────────

@Composable
private fun PromptEditor(
    initialTab: PromptTab,
    hasPositive: Boolean,
    hasNegative: Boolean,
    positive: String,
    onPositiveChange: (String) -> Unit,
    negative: String,
    onNegativeChange: (String) -> Unit,
    preview: Bitmap?,
    presetViewModel: PromptPresetViewModel,
    presetUiState: PromptPresetUiState,
    spellCheckEnabled: Boolean,
    generateEnabled: Boolean,
    onGenerate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // initialTab is read only when this is first created. Reopening through a different composer
    // tab works because the editor leaves composition on dismiss. Saveable, so the chosen tab
    // survives a configuration change.
    val tabState = rememberSaveable { mutableStateOf(initialTab) }
    val tab = tabState.value
    // The field, placeholder, clear button and change callback all follow the same tab, so edits
    // always reach the prompt being shown.
    val content = if (tab == PromptTab.POSITIVE) positive else negative
    val onContentChange = if (tab == PromptTab.POSITIVE) onPositiveChange else onNegativeChange

    // Local text field state keeps the selection. When the caller's value
    // differs from it (preset selection, the clear button, an external reset),
    // replace the text and move the cursor to the end.
    val fieldState = remember(tab) { mutableStateOf(TextFieldValue(content, TextRange(content.length))) }
    // Typing already stores the new value in fieldState, so the guard skips this branch and the
    // cursor stays put. Only a change made outside the field (preset, clear, reset) replaces the
    // text and moves the cursor to the end. Dropping the guard would send the cursor to the end
    // after every keystroke.
    LaunchedEffect(content) {
        if (content != fieldState.value.text) {
            fieldState.value = TextFieldValue(content, TextRange(content.length))
        }
    }

    val focusRequester = remember { FocusRequester() }
    // Focus is requested on open and again on every tab switch, so the keyboard stays on the
    // field.
    LaunchedEffect(tab) { focusRequester.requestFocus() }

    val visualTransformation = rememberSpellCheckVisualTransformation(fieldState.value.text, spellCheckEnabled)
    // The bitmap is wrapped once per preview instance instead of on every recomposition.
    val previewBitmap = remember(preview) { preview?.asImageBitmap() }

    // Full-screen editor in a Dialog.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface,
    ) {
        // The dialog window does not fit system windows, so safeDrawing insets keep the header and
        // toolbar clear of the system bars and the on-screen keyboard.
        Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            // Header — preview, tab toggle (or its label), Done on the right.
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Without a preview the header starts with the tab toggle or label.
                if (previewBitmap != null) {
                    Image(
                        bitmap = previewBitmap,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(10.dp)),
                    )
                }
                // The toggle is shown only when both prompts exist. Otherwise there is one tab,
                // shown as a plain label.
                if (hasPositive && hasNegative) {
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween),
                    ) {
                        ToggleButton(
                            checked = tab == PromptTab.POSITIVE,
                            onCheckedChange = { if (it) tabState.value = PromptTab.POSITIVE },
                            shapes = ButtonGroupDefaults.connectedLeadingButtonShapes(),
                            content = positiveTabText,
                        )
                        ToggleButton(
                            checked = tab == PromptTab.NEGATIVE,
                            onCheckedChange = { if (it) tabState.value = PromptTab.NEGATIVE },
                            shapes = ButtonGroupDefaults.connectedTrailingButtonShapes(),
                            content = negativeTabText,
                        )
                    }
                } else {
                    Text(
                        text = stringResource(
                            if (tab == PromptTab.POSITIVE) R.string.tab_prompt_positive else R.string.tab_prompt_negative,
                        ),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // Pushes the Done button to the far end of the header.
                Spacer(Modifier.weight(1f))
                TooltipIconButton(
                    icon = Icons.Rounded.Check,
                    contentDescription = stringResource(R.string.button_done),
                    onClick = onDismiss,
                )
            }
            // Body — the writing field takes the remaining space.
            TextField(
                value = fieldState.value,
                onValueChange = { newValue ->
                    fieldState.value = newValue
                    if (newValue.text != content) onContentChange(newValue.text)
                },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .focusRequester(focusRequester),
                shape = RoundedCornerShape(24.dp),
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp),
                placeholder = {
                    Text(
                        stringResource(
                            if (tab == PromptTab.POSITIVE) R.string.hint_describe_generation else R.string.hint_negative_prompt,
                        ),
                    )
                },
                visualTransformation = visualTransformation,
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = spellCheckEnabled),
                colors = TextFieldDefaults.colors(
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                ),
            )
            // Toolbar — library + save (positive prompt only) and clear on the
            // left, Generate on the right.
            Row(
                modifier = Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The library and save controls act on the positive prompt only, so they are
                // hidden on the negative tab.
                if (tab == PromptTab.POSITIVE) {
                    PromptLibraryButton(positive, presetViewModel, presetUiState)
                    // Save needs non-blank text, but clear only needs non-empty text. A
                    // whitespace-only prompt can be cleared but not saved.
                    TooltipIconButton(
                        icon = Icons.Rounded.BookmarkAdd,
                        contentDescription = stringResource(R.string.metadata_save_prompt),
                        onClick = { presetViewModel.showSaveDialog(positive) },
                        enabled = positive.isNotBlank(),
                    )
                }
                // For the positive tab this is onPositiveEdited, which also drops the preset
                // highlight. The emptied value then comes back as content and resets the field.
                TooltipIconButton(
                    icon = Icons.AutoMirrored.Rounded.Backspace,
                    contentDescription = stringResource(R.string.content_description_clear),
                    onClick = { onContentChange("") },
                    enabled = content.isNotEmpty(),
                )
                // Pushes Generate to the far end of the toolbar.
                Spacer(Modifier.weight(1f))
                Button(
                    onClick = onGenerate,
                    enabled = generateEnabled,
                    modifier = Modifier.height(48.dp),
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    content = {
                        Icon(Icons.Rounded.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.button_generate))
                    },
                )
            }
        }
    }
    } // Dialog
}

