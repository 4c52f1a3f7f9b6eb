package sh.hnet.comfychair.ui.components.generation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Casino
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.DropdownMenuGroup
import androidx.compose.material3.DropdownMenuPopup
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.config.CommonGenerationState
import sh.hnet.comfychair.ui.components.shared.ConstrainedNumberField
import sh.hnet.comfychair.ui.components.shared.NumberParameter
import sh.hnet.comfychair.ui.components.shared.TooltipIconButton
import sh.hnet.comfychair.viewmodel.base.BaseGenerationViewModel

// Label of the "random" seed toggle button.
internal val seedRandomText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.option_seed_random)) }

// Label of the "fixed" seed toggle button.
internal val seedFixedText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.option_seed_fixed)) }

// Label of the seed input field.
internal val seedLabel: @Composable () -> Unit = { Text(stringResource(R.string.label_seed)) }

// Content of the "reuse last seed" text button: history icon followed by its label.
internal val reuseLastSeedButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.History, contentDescription = null, modifier = Modifier.size(18.dp))
    Text(stringResource(R.string.button_reuse_last_seed), modifier = Modifier.padding(start = 8.dp))
}

/**
 * A fixed width stops the popup from resizing as editor content or error text changes.
 */
private val PopupWidth = 280.dp

/**
 * Filter chips summarising the generation parameters the selected workflow supports.
 * Tapping a chip opens a popup that contains the editor for that parameter.
 */
@Composable
fun ParameterChips(
    state: CommonGenerationState,
    viewModel: BaseGenerationViewModel<*>
) {
    val capabilities = state.capabilities
    val selectedWorkflow = state.selectedWorkflow.orEmpty()

    // Chips appear in this order, each only when the workflow's capabilities include it.
    if (capabilities.hasSeed) {
        SeedChip(state = state, viewModel = viewModel)
    }

    if (capabilities.hasSteps) {
        // pluralStringResource needs an Int quantity, so the plural label is used only when the
        // text parses. Text like "" or "2x" while the user is editing is shown as typed. "30"
        // gives quantity 30 for the steps plural.
        val stepsValue = state.steps.toIntOrNull()
        val stepsTitle = stringResource(R.string.label_steps)
        ParameterChip(
            title = stepsTitle,
            label = stepsValue?.let { pluralStringResource(R.plurals.label_steps_count, it, it) }
                ?: state.steps,
            isError = state.stepsError != null
        ) {
            ConstrainedNumberField(
                parameter = NumberParameter.STEPS,
                workflowName = selectedWorkflow,
                value = state.steps,
                onValueChange = viewModel::onStepsChange,
                error = state.stepsError,
            )
        }
    }

    // Size is shown either as width×height or as megapixels, whichever the workflow supports.
    if (capabilities.hasWidth && capabilities.hasHeight) {
        val sizeTitle = stringResource(R.string.label_size)
        // A single chip covers both dimensions, so it shows an error if either width or height has
        // one.
        ParameterChip(
            title = sizeTitle,
            label = "${state.width}×${state.height}",
            isError = state.widthError != null || state.heightError != null
        ) {
            ConstrainedNumberField(
                parameter = NumberParameter.WIDTH,
                workflowName = selectedWorkflow,
                value = state.width,
                onValueChange = viewModel::onWidthChange,
                error = state.widthError,
            )
            ConstrainedNumberField(
                parameter = NumberParameter.HEIGHT,
                workflowName = selectedWorkflow,
                value = state.height,
                onValueChange = viewModel::onHeightChange,
                error = state.heightError,
            )
        }
    } else if (capabilities.hasMegapixels) {
        // Megapixels appears only when the workflow lacks a width and height pair; both are never
        // shown together.
        ParameterChip(
            title = stringResource(R.string.label_megapixels),
            label = stringResource(R.string.label_megapixels_value, state.megapixels),
            isError = state.megapixelsError != null
        ) {
            ConstrainedNumberField(
                parameter = NumberParameter.MEGAPIXELS,
                workflowName = selectedWorkflow,
                value = state.megapixels,
                onValueChange = viewModel::onMegapixelsChange,
                error = state.megapixelsError,
            )
        }
    }

    if (capabilities.hasLength) {
        // Same rule as steps: the frames plural is used only for a parsable length, otherwise the
        // raw text is shown.
        val lengthValue = state.length.toIntOrNull()
        val lengthTitle = stringResource(R.string.label_length)
        ParameterChip(
            title = lengthTitle,
            label = lengthValue?.let { pluralStringResource(R.plurals.label_frames_count, it, it) }
                ?: state.length,
            isError = state.lengthError != null
        ) {
            ConstrainedNumberField(
                parameter = NumberParameter.LENGTH,
                workflowName = selectedWorkflow,
                value = state.length,
                onValueChange = viewModel::onLengthChange,
                error = state.lengthError,
            )
        }
    }

    if (capabilities.hasScaleBy) {
        ParameterChip(
            title = stringResource(R.string.label_scale_by),
            label = stringResource(R.string.label_scale_value, state.scaleBy),
            isError = state.scaleByError != null
        ) {
            ConstrainedNumberField(
                parameter = NumberParameter.SCALE_BY,
                workflowName = selectedWorkflow,
                value = state.scaleBy,
                onValueChange = viewModel::onScaleByChange,
                error = state.scaleByError,
            )
        }
    }
}

/**
 * Seed editor with a random or manual toggle. The seed error is ignored in random mode because the
 * typed seed is not used then.
 */
@Composable
private fun SeedChip(
    state: CommonGenerationState,
    viewModel: BaseGenerationViewModel<*>
) {
    // Collected as state so the reuse button becomes enabled as soon as a last seed exists.
    val lastSeed by viewModel.lastSeed.collectAsState()
    val seedTitle = stringResource(R.string.label_seed)
    ParameterChip(
        title = seedTitle,
        label = if (state.randomSeed) stringResource(R.string.option_seed_random) else state.seed,
        // The icon reflects the random/fixed toggle; a seed error only counts in fixed mode.
        icon = if (state.randomSeed) Icons.Rounded.Casino else Icons.Rounded.Lock,
        isError = !state.randomSeed && state.seedError != null
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween)) {
            // onRandomSeedToggle flips the mode, so each button calls it only when switching into
            // its own mode. Tapping the already checked button does nothing instead of flipping
            // back to the other mode.
            ToggleButton(
                checked = state.randomSeed,
                onCheckedChange = { if (it && !state.randomSeed) viewModel.onRandomSeedToggle() },
                modifier = Modifier.weight(1f),
                shapes = ButtonGroupDefaults.connectedLeadingButtonShapes(),
                content = seedRandomText,
            )
            ToggleButton(
                checked = !state.randomSeed,
                onCheckedChange = { if (it && state.randomSeed) viewModel.onRandomSeedToggle() },
                modifier = Modifier.weight(1f),
                shapes = ButtonGroupDefaults.connectedTrailingButtonShapes(),
                content = seedFixedText,
            )
        }
        // The field stays visible in random mode but is disabled, so the fixed seed is kept for
        // when manual mode returns. Tabular digits ("tnum") keep the width steady as digits
        // change.
        OutlinedTextField(
            value = state.seed,
            onValueChange = viewModel::onSeedChange,
            enabled = !state.randomSeed,
            textStyle = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
            label = seedLabel,
            trailingIcon = {
                TooltipIconButton(
                    icon = Icons.Rounded.Casino,
                    contentDescription = stringResource(R.string.label_randomize_seed),
                    onClick = viewModel::onRandomizeSeed,
                    enabled = !state.randomSeed,
                )
            },
            supportingText = state.seedError?.let { error -> { Text(error) } },
            isError = state.seedError != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Disabled until a last seed exists, so there is always something to reuse when it is
        // enabled.
        TextButton(
            onClick = viewModel::onReuseLastSeed,
            enabled = lastSeed != null,
            content = reuseLastSeedButtonContent,
        )
    }
}

/**
 * Chip showing a parameter's current value and opening a popup with the given editor content under
 * a title. The label is capped at 160dp and ellipsised to one line.
 */
@Composable
private fun ParameterChip(
    title: String,
    label: String,
    isError: Boolean = false,
    icon: ImageVector? = null,
    content: @Composable () -> Unit,
) {
    // The popup hosts a titled column with arbitrary editor content rather than menu items.
    var expanded by remember { mutableStateOf(false) }

    // The Box gives the popup the chip as its anchor, with both starting at the top-start corner.
    Box(contentAlignment = Alignment.TopStart) {
        FilterChip(
            selected = expanded,
            onClick = { expanded = true },
            label = {
                // Only the text takes the error colour; the leading icon stays neutral.
                Text(
                    text = label,
                    modifier = Modifier.widthIn(max = 160.dp),
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    color = if (isError) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
            leadingIcon = icon?.let { ic ->
                {
                    Icon(
                        imageVector = ic,
                        contentDescription = null,
                        modifier = Modifier.size(FilterChipDefaults.IconSize),
                    )
                }
            },
            modifier = Modifier.semantics(mergeDescendants = false) {
                // The chip text alone (such as "512×768") says nothing about which parameter it
                // is, so the title is prefixed for screen readers.
                contentDescription = "$title, $label"
            },
        )
        DropdownMenuPopup(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Index 0 of a count of 1 gives the shape for a sole group, which is the only group
            // this popup has.
            DropdownMenuGroup(MenuDefaults.groupShape(0, 1)) {
                Column(
                    modifier = Modifier
                        .width(PopupWidth)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    content()
                }
            }
        }
    }
}
