/*
 * Compose dialog that edits a prompt preset's name, prompt text and tags, seeding its state from
 * an existing preset or, for a new one, from the current prompt. All fields live in remembered
 * state that the text fields, the removable tag chips and the suggestion chips write to directly.
 * Save runs validateAndSave, which commits any pending tag text, then checks that the name is
 * non-empty and unique before handing the trimmed values to one of two callbacks. When
 * showScreenTypeSelector is set and a storage is given, tag suggestions and the uniqueness check
 * are scoped to the chosen screen type through that storage; otherwise existingTags and the
 * isNameTaken lambda are used.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import sh.hnet.comfychair.R
import sh.hnet.comfychair.model.PromptPreset
import sh.hnet.comfychair.model.ScreenType
import sh.hnet.comfychair.model.displayName
import sh.hnet.comfychair.storage.PromptPresetStorage
import sh.hnet.comfychair.ui.components.dialogs.DialogDropdownField
import sh.hnet.comfychair.ui.components.dialogs.DialogTextField
import sh.hnet.comfychair.ui.components.dialogs.FullScreenFormDialog

/**
 * Unified dialog for creating and editing prompt presets.
 *
 * Contains:
 * - Name field with validation
 * - Optional screen type dropdown
 * - Editable prompt text field
 * - Tag input with suggestions
 */
@Composable
fun PromptPresetDialog(
    preset: PromptPreset?,
    currentPrompt: String,
    existingTags: Set<String>,
    isNameTaken: (name: String, excludeId: String?) -> Boolean,
    onDismiss: () -> Unit,
    onSave: (name: String, prompt: String, tags: List<String>) -> Unit,
    showScreenTypeSelector: Boolean = false,
    storage: PromptPresetStorage? = null,
    onSaveWithScreenType: ((name: String, prompt: String, tags: List<String>, screenType: ScreenType) -> Unit)? = null
) {
    // A new preset starts with an empty name, so Save is rejected until one is typed.
    var name by remember { mutableStateOf(preset?.name ?: "") }
    // With no preset, the text the user already has in the prompt becomes the preset's starting
    // prompt.
    var prompt by remember { mutableStateOf(preset?.prompt ?: currentPrompt) }
    var tags by remember { mutableStateOf(preset?.tags ?: emptyList()) }
    var tagInput by remember { mutableStateOf("") }
    // Always starts at TEXT_TO_IMAGE, even when editing; the preset's own screen type is not read
    // here.
    var selectedScreenType by remember { mutableStateOf(ScreenType.TEXT_TO_IMAGE) }

    // When screen type changes, update available tags
    val available = if (showScreenTypeSelector && storage != null) {
        // Keyed on the ordinal, so storage is queried again only when the selected screen type
        // changes; other recompositions reuse the cached tag set.
        remember(selectedScreenType.ordinal) { storage.getTagsForScreen(selectedScreenType) }
    } else {
        existingTags
    }

    // Null means no error is shown; it is cleared on every name edit and at the start of each
    // validation.
    var nameError by remember { mutableStateOf<String?>(null) }

    val nameFocusRequester = remember { FocusRequester() }
    // Resolved during composition because stringResource is composable and cannot be called from
    // validateAndSave, which runs from a click callback.
    val errorRequired = stringResource(R.string.error_required)
    val errorNameTaken = stringResource(R.string.error_prompt_preset_name_taken)
    // The Unit key makes the focus request run once, when the dialog enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        nameFocusRequester.requestFocus()
    }

    // Track whether anything has changed (for Save button enabled state)
    val initialValues = remember { Triple(name, prompt, tags) }
    // initialValues is captured on first composition, and list equality compares content, so
    // removing a tag and adding it back counts as unchanged. Unsubmitted text in the tag field
    // also enables Save, because saving commits it.
    val hasChanges = Triple(name, prompt, tags) != initialValues || tagInput.isNotBlank()

    // Commits the tag field: trims, lowercases and skips case-insensitive duplicates, e.g. "  Cat
    // " with tags [cat] adds nothing. The field is cleared even when the tag was a duplicate.
    fun submitTagInput() {
        if (tagInput.isNotBlank()) {
            val newTag = tagInput.trim().lowercase()
            if (newTag.isNotEmpty() && !tags.any { it.lowercase() == newTag }) {
                tags = tags + newTag
            }
            tagInput = ""
        }
    }

    fun validateAndSave() {
        // Runs first so a typed but unconfirmed tag is part of the saved list; the state write is
        // visible to the reads below within the same call.
        submitTagInput()
        nameError = null
        val trimmedName = name.trim()

        if (trimmedName.isEmpty()) {
            nameError = errorRequired
            return
        }

        // Check name uniqueness, per screen type when a storage is available
        val isTaken = if (showScreenTypeSelector && storage != null) {
            storage.isNameTaken(trimmedName, selectedScreenType, preset?.id)
        } else {
            isNameTaken(trimmedName, preset?.id)
        }
        if (isTaken) {
            nameError = errorNameTaken
            return
        }

        // The screen-type callback is used only when the selector is shown and that callback
        // exists; otherwise onSave is called and the selected screen type is not passed on. The
        // dialog does not dismiss itself after saving.
        if (showScreenTypeSelector && onSaveWithScreenType != null) {
            onSaveWithScreenType(trimmedName, prompt.trim(), tags, selectedScreenType)
        } else {
            onSave(trimmedName, prompt.trim(), tags)
        }
    }

    // The confirm button stays disabled until hasChanges is true.
    FullScreenFormDialog(
        title = if (preset != null) stringResource(R.string.title_prompt_preset_edit) else stringResource(R.string.title_prompt_preset_save),
        confirmText = stringResource(R.string.button_save),
        onConfirm = ::validateAndSave,
        onDismiss = onDismiss,
        confirmEnabled = hasChanges
    ) {
        // Screen type selector
        if (showScreenTypeSelector) {
            val screenTypeLabel = stringResource(R.string.label_prompt_preset_screen_type)
            DialogDropdownField(
                label = screenTypeLabel,
                options = ScreenType.entries.map { it to it.displayName() },
                selectedValue = selectedScreenType,
                onValueChange = { selectedScreenType = it }
            )
        }

        // Name field
        DialogTextField(
            value = name,
            onValueChange = { name = it; nameError = null },
            label = stringResource(R.string.label_prompt_preset_name),
            modifier = Modifier.focusRequester(nameFocusRequester),
            error = nameError
        )

        // Prompt text field
        DialogTextField(
            value = prompt,
            onValueChange = { prompt = it },
            label = stringResource(R.string.hint_prompt),
            multiline = true
        )

        // Tag section with comma separation and suggestions
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Only the last character is checked for a comma or newline: typing "dog," adds "dog"
            // and clears the field, while pasting "a,b," adds the single tag "a,b".
            OutlinedTextField(
                value = tagInput,
                onValueChange = { newValue ->
                    if (newValue.endsWith(",") || newValue.endsWith("\n")) {
                        // dropLast(1) removes the separator that triggered the commit.
                        val tagToAdd = newValue.dropLast(1).trim()
                        if (tagToAdd.isNotEmpty()) {
                            val newTag = tagToAdd.lowercase()
                            if (!tags.any { it.lowercase() == newTag }) {
                                tags = tags + newTag
                            }
                        }
                        tagInput = ""
                    } else {
                        tagInput = newValue
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.label_prompt_preset_tags)) },
                placeholder = { Text(stringResource(R.string.hint_prompt_preset_add_tag)) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submitTagInput() }),
                singleLine = true
            )

            // The chip row is left out entirely when there are no tags.
            if (tags.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Tapping a chip removes that tag by value; duplicates are kept out when
                    // adding, so the match is unique.
                    tags.forEach { tag ->
                        InputChip(
                            selected = false,
                            onClick = { tags = tags - tag },
                            label = { Text(tag) },
                            trailingIcon = {
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = null
                                )
                            }
                        )
                    }
                }
            }

            // Show available tags as suggestions
            val tagsLower = tags.map { it.lowercase() }
            // Filters against the lowercased current tags, so suggestions already chosen disappear
            // from this list.
            val suggestions = available.filter { it !in tagsLower }
            if (suggestions.isNotEmpty()) {
                Text(
                    text = stringResource(R.string.prompt_preset_suggested_tags),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Shows at most the first 10 suggestions, in the set's iteration order; a
                    // click appends the suggested text exactly as stored, without trimming or
                    // lowercasing.
                    suggestions.take(10).forEach { tag ->
                        SuggestionChip(
                            onClick = { tags = tags + tag },
                            label = { Text(tag) }
                        )
                    }
                }
            }
        }
    }
}
