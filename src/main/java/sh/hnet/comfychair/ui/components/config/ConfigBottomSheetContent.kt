/*
 * Renders the options bottom sheet as one lazy list. It first flattens an OptionsLayout and the
 * custom fields into SheetItem entries, then draws each entry as a header, summary row, choice
 * group, field row or custom-field control. Fold state for the Sampling, LoRA and Models sections
 * and for the custom group is read from OptionsSectionPrefs per workflow id and held in Compose
 * state. It is written back on every fold or unfold, and each toggle recomposes and rebuilds the
 * item list. Field reads its own slice of BottomSheetConfig, and labels for placeholder-keyed
 * controls come from a composition local that ConfigBottomSheetContent provides around the list.
 */
package sh.hnet.comfychair.ui.components.config

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.ui.components.LoraChainEditor
import sh.hnet.comfychair.ui.components.generation.WorkflowRow
import sh.hnet.comfychair.ui.components.settings.groupShapes
import sh.hnet.comfychair.ui.components.shared.ChoiceRow
import sh.hnet.comfychair.ui.components.shared.ConstrainedNumberField
import sh.hnet.comfychair.ui.components.shared.NumberParameter
import sh.hnet.comfychair.ui.components.shared.SeedRow
import sh.hnet.comfychair.ui.components.shared.segmentedItemShape
import sh.hnet.comfychair.ui.components.shared.TooltipIconButton

/** Fold-state id for the custom fields group. */
const val CUSTOM_SECTION = "CUSTOM"

// Per-placeholder label overrides for the field controls, read by fieldLabel.
private val LocalFieldLabels = staticCompositionLocalOf<Map<String, String>> { emptyMap() }

/** Sections that can fold; every other section always renders open. */
private val collapsibleSections = setOf(OptionsSection.SAMPLING, OptionsSection.LORA, OptionsSection.MODELS)

/** Fields that render as choice rows and bundle into one segmented group. */
private val choiceFields = setOf(
    OptionField.SAMPLER,
    OptionField.SCHEDULER,
    OptionField.UPSCALE_METHOD,
    OptionField.LORA_NAME,
    OptionField.HIGHNOISE_LORA_NAME,
    OptionField.LOWNOISE_LORA_NAME,
    OptionField.CHECKPOINT,
    OptionField.UNET,
    OptionField.HIGHNOISE_UNET,
    OptionField.LOWNOISE_UNET,
    OptionField.VAE,
    OptionField.AUDIO_VAE,
    OptionField.CLIP,
    OptionField.CLIP1,
    OptionField.CLIP2,
    OptionField.CLIP3,
    OptionField.CLIP4,
    OptionField.TEXT_ENCODER,
    OptionField.LATENT_UPSCALE_MODEL,
)

/**
 * Builds the item list from layout, customFields and the fold state on every composition, then
 * emits one lazy item per entry, with an optional Node Values row at the end. Edits are not
 * applied here: each control calls the callbacks carried in config, and custom fields report
 * through onCustomFieldChange with the field id, the raw text and the error.
 */
@Composable
fun ConfigBottomSheetContent(
    config: BottomSheetConfig,
    layout: OptionsLayout,
    workflowId: String,
    modifier: Modifier = Modifier,
    onOpenNodeValues: (() -> Unit)? = null,
    customFields: List<CustomFieldEntry> = emptyList(),
    customValues: Map<String, String> = emptyMap(),
    customErrors: Map<String, String> = emptyMap(),
    onCustomFieldChange: (id: String, value: String, error: String?) -> Unit = { _, _, _ -> },
    fieldLabels: Map<String, String> = emptyMap(),
) {
    // Read here because composition locals cannot be read inside the non-composable click lambdas
    // that persist fold state below.
    val context = LocalContext.current
    val listState = rememberLazyListState()
    // Passed as workflowName to every Field, and from there to SeedRow and ConstrainedNumberField.
    val selectedWorkflow = config.workflow.selectedWorkflow
    // Keyed on workflowId, so switching workflows discards the map and reloads each collapsible
    // section's fold state from preferences. Within one workflow the map survives recomposition.
    // Sections outside collapsibleSections are never put in, so lookups for them return null and
    // count as not expanded.
    val expanded = remember(workflowId) {
        mutableStateMapOf<OptionsSection, Boolean>().apply {
            collapsibleSections.forEach { sec ->
                put(sec, OptionsSectionPrefs.isExpanded(context, workflowId, sec))
            }
        }
    }
    // Custom fields are a foldable group too, with their own persisted fold state.
    val customExpanded = remember(workflowId) {
        // Has the same per-workflow lifetime as the section map. CUSTOM_SECTION is the key the
        // custom group's fold state is stored under.
        mutableStateOf(OptionsSectionPrefs.isExpanded(context, workflowId, CUSTOM_SECTION))
    }

    // Not remembered: it is rebuilt on each composition. Because it reads the expanded map and
    // customExpanded, any fold or unfold recomposes and changes the list at once.
    val items = buildList {
        for (sectionLayout in layout.sections) {
            val section = sectionLayout.section
            // Headers appear only in sectioned layouts, and never for the workflow section or a
            // section-less group. Rows in those groups follow straight after whatever item came
            // before.
            if (layout.sectioned && section != null && section != OptionsSection.WORKFLOW) {
                val collapsible = section in collapsibleSections
                add(SheetItem.Header(section, collapsible))
                // A collapsed section adds only its header and one summary row, and continue skips
                // all its rows. A missing map entry also counts as collapsed.
                if (collapsible && expanded[section] != true) {
                    add(SheetItem.Summary(section))
                    continue
                }
            }
            // Bundle consecutive flat choices into one Choices row so they render as a
            // segmented-shape group; everything else flows through as a Fields chunk.
            sectionLayout.rows.forEachIndexed { chunk, row ->
                val choiceField = row.singleOrNull()?.takeIf { it in choiceFields }
                // last is taken from the whole list built so far, not just this section. If no
                // header sits between two sections, a run of choices keeps merging across the
                // boundary.
                val last = lastOrNull()
                when {
                    // chunk is the row's index within its own section.
                    choiceField == null -> add(SheetItem.Fields(row, chunk))
                    // Example: rows [SAMPLER], [SCHEDULER], [CFG], [VAE] become Choices(SAMPLER,
                    // SCHEDULER), Fields([CFG], 2), Choices(VAE). The CFG row breaks the run, so
                    // VAE starts a new group.
                    last is SheetItem.Choices -> {
                        // The previous Choices item is swapped for a new one holding one more
                        // field, so each run stays a single list entry.
                        removeAt(lastIndex)
                        add(SheetItem.Choices(last.fields + choiceField))
                    }
                    else -> add(SheetItem.Choices(listOf(choiceField)))
                }
            }
        }

        // Custom fields always come after every layout section.
        if (customFields.isNotEmpty()) {
            if (layout.sectioned) add(SheetItem.CustomHeader)
            // Collapsed shows a summary row. When not sectioned there is nothing to fold into a group.
            if (layout.sectioned && !customExpanded.value) {
                add(SheetItem.CustomSummary)
            } else {
                // Only consecutive list rows bundle into one segmented column; other rows stand alone.
                customFields.forEach { entry ->
                    val last = lastOrNull()
                    // Example: entries L1, L2, T, L3, where L marks isListRow and T does not, give
                    // Custom(L1, L2), Custom(T), Custom(L3).
                    if (entry.isListRow() && last is SheetItem.Custom && last.entries.last().isListRow()) {
                        removeAt(lastIndex)
                        add(SheetItem.Custom(last.entries + entry))
                    } else {
                        add(SheetItem.Custom(listOf(entry)))
                    }
                }
            }
        }
    }

    // Makes fieldLabels visible to every fieldLabel call inside the list, including the ones
    // SectionSummary makes for its name-value parts.
    CompositionLocalProvider(LocalFieldLabels provides fieldLabels) {
    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each SheetItem becomes exactly one lazy item keyed by its own key. Choices and Custom
        // items stack their members inside that one item.
        items.forEach { item ->
            when (item) {
                is SheetItem.Header -> item(key = item.key) {
                    SectionHeader(
                        title = stringResource(item.section.sectionTitleRes()),
                        expanded = expanded[item.section] == true,
                        onCollapse = if (item.collapsible && expanded[item.section] == true) {
                            {
                                // State changes first so the list redraws at once, then the choice
                                // is saved so it survives reopening the sheet for this workflow.
                                expanded[item.section] = false
                                OptionsSectionPrefs.setExpanded(context, workflowId, item.section, false)
                            }
                        } else {
                            null
                        },
                    )
                }
                is SheetItem.Summary -> item(key = item.key) {
                    // Tapping the summary reverses the collapse: it sets the map entry and
                    // persists true for the section.
                    SectionSummary(
                        section = item.section,
                        config = config,
                        onExpand = {
                            expanded[item.section] = true
                            OptionsSectionPrefs.setExpanded(context, workflowId, item.section, true)
                        },
                    )
                }
                is SheetItem.Choices -> item(key = item.key) {
                    // Stacked with a tight gap so the segmented shapes read as one group.
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Each member's shape is picked from its index and the group size, and the
                        // 2 dp gap keeps the members visually joined.
                        item.fields.forEachIndexed { index, field ->
                            Field(
                                field,
                                config,
                                selectedWorkflow,
                                Modifier.fillMaxWidth(),
                                segmentedItemShape(index, item.fields.size),
                            )
                        }
                    }
                }
                is SheetItem.Fields -> item(key = item.key) {
                    // Fields items use Field's default rounded shape, not a segmented one.
                    FieldRow(item.row, config, selectedWorkflow)
                }
                SheetItem.CustomHeader -> item(key = item.key) {
                    // Unlike section headers, the custom header offers a collapse action whenever
                    // the group is open, since the custom group always folds.
                    SectionHeader(
                        title = stringResource(R.string.section_custom_fields),
                        expanded = customExpanded.value,
                        onCollapse = if (customExpanded.value) {
                            {
                                customExpanded.value = false
                                OptionsSectionPrefs.setExpanded(context, workflowId, CUSTOM_SECTION, false)
                            }
                        } else {
                            null
                        },
                    )
                }
                // The summary text comes from customFieldsSummary over the current custom values.
                SheetItem.CustomSummary -> item(key = item.key) {
                    SummaryRow(
                        title = stringResource(R.string.section_custom_fields),
                        summary = customFieldsSummary(customFields, customValues),
                        onExpand = {
                            customExpanded.value = true
                            OptionsSectionPrefs.setExpanded(context, workflowId, CUSTOM_SECTION, true)
                        },
                    )
                }
                is SheetItem.Custom -> item(key = item.key) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // A field with no stored value shows its default. Errors are looked up by
                        // the same field id, and the callback adds that id to each change.
                        item.entries.forEachIndexed { index, entry ->
                            CustomFieldControl(
                                entry = entry,
                                value = customValues[entry.field.id] ?: entry.field.default,
                                error = customErrors[entry.field.id],
                                onValueChange = { raw, error ->
                                    onCustomFieldChange(entry.field.id, raw, error)
                                },
                                shape = segmentedItemShape(index, item.entries.size),
                            )
                        }
                    }
                }
            }
        }
        // Node Values always comes last.
        if (onOpenNodeValues != null) {
            // Keyed by a fixed string. It renders whenever the callback is given, regardless of
            // how many other items the sheet has.
            item(key = "node-values") {
                NodeValuesRow(onClick = onOpenNodeValues)
            }
        }
    }
    }
}

/** A plain list item rather than a foldable group — the row itself is the navigation. */
@Composable
private fun NodeValuesRow(onClick: () -> Unit) {
    // Uses groupShapes(0, 1), the same one-member group shape that SummaryRow uses.
    SegmentedListItem(
        onClick = onClick,
        shapes = groupShapes(0, 1),
        colors = ListItemDefaults.segmentedColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        ),
        leadingContent = { Icon(Icons.Rounded.Tune, contentDescription = null) },
        trailingContent = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) },
        supportingContent = { Text(stringResource(R.string.desc_all_node_values)) },
        modifier = Modifier.fillMaxWidth(),
        content = { Text(stringResource(R.string.label_all_node_values)) },
    )
}

/**
 * Rows must hold one or two fields: two share the width equally through weight 1, and one fills
 * the width. row.single() throws for any other size. Both paths leave shape at Field's default.
 */
@Composable
private fun FieldRow(row: List<OptionField>, config: BottomSheetConfig, workflowName: String) {
    if (row.size == 2) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { Field(it, config, workflowName, Modifier.weight(1f)) }
        }
    } else {
        Field(row.single(), config, workflowName, Modifier.fillMaxWidth())
    }
}

/**
 * One placement slot. Each field dispatches to its own slice of [config]; a null slice renders
 * nothing.
 */
@Composable
private fun Field(
    field: OptionField,
    config: BottomSheetConfig,
    workflowName: String,
    modifier: Modifier,
    shape: androidx.compose.ui.graphics.Shape = RoundedCornerShape(20.dp),
) {
    // p and m are short aliases for the parameter and model slices used by most branches.
    val p = config.parameters
    val m = config.models
    // The when is exhaustive over OptionField, so a new field value needs a branch here and in
    // placeholderKey. It must also be listed in choiceFields if it should join segmented choice
    // groups.
    when (field) {
        // The workflow row ignores both modifier and shape.
        OptionField.WORKFLOW -> WorkflowSection(config.workflow)
        OptionField.LORA_CHAIN ->
            config.lora.primaryChain?.let { ChainEditor(it, modifier) }
        OptionField.HIGHNOISE_LORA_CHAIN ->
            config.lora.highnoiseChain?.let { ChainEditor(it, modifier) }
        OptionField.LOWNOISE_LORA_CHAIN ->
            config.lora.lownoiseChain?.let { ChainEditor(it, modifier) }
        // SeedRow receives no modifier, so it ignores the width and weight set by FieldRow.
        OptionField.SEED -> p.seed?.let { s ->
            SeedRow(
                workflowName = workflowName,
                randomSeed = s.randomSeed,
                onRandomSeedToggle = s.onRandomSeedToggle,
                seed = s.seed,
                onSeedChange = s.onSeedChange,
                onRandomizeSeed = s.onRandomizeSeed,
                seedError = s.seedError,
            )
        }
        OptionField.WIDTH ->
            p.width?.let { NumberField(field, NumberParameter.WIDTH, workflowName, modifier, it) }
        OptionField.HEIGHT ->
            p.height?.let { NumberField(field, NumberParameter.HEIGHT, workflowName, modifier, it) }
        OptionField.LENGTH ->
            p.length?.let { NumberField(field, NumberParameter.LENGTH, workflowName, modifier, it) }
        OptionField.FPS ->
            p.fps?.let { NumberField(field, NumberParameter.FPS, workflowName, modifier, it) }
        OptionField.STEPS ->
            p.steps?.let { NumberField(field, NumberParameter.STEPS, workflowName, modifier, it) }
        OptionField.MEGAPIXELS -> p.megapixels?.let {
            NumberField(field, NumberParameter.MEGAPIXELS, workflowName, modifier, it)
        }
        OptionField.BATCH_SIZE -> p.batchSize?.let {
            NumberField(field, NumberParameter.BATCH_SIZE, workflowName, modifier, it)
        }
        OptionField.SCALE_BY ->
            p.scaleBy?.let { NumberField(field, NumberParameter.SCALE_BY, workflowName, modifier, it) }
        // Only the dropdown and model choices use shape. Number fields, the seed row and chains
        // ignore it.
        OptionField.SAMPLER ->
            p.sampler?.let { DropdownChoice(field, it, R.string.label_sampler, shape, modifier) }
        OptionField.SCHEDULER ->
            p.scheduler?.let { DropdownChoice(field, it, R.string.label_scheduler, shape, modifier) }
        OptionField.CFG ->
            p.cfg?.let { NumberField(field, NumberParameter.CFG, workflowName, modifier, it) }
        OptionField.CLIP_LAYER -> p.stopAtClipLayer?.let {
            NumberField(field, NumberParameter.CLIP_LAYER, workflowName, modifier, it)
        }
        OptionField.DENOISE ->
            p.denoise?.let { NumberField(field, NumberParameter.DENOISE, workflowName, modifier, it) }
        OptionField.UPSCALE_METHOD -> p.upscaleMethod?.let {
            DropdownChoice(field, it, R.string.label_upscale_method, shape, modifier)
        }
        // The primary LoRA name comes from the lora slice, while the high- and low-noise LoRA
        // names come from the models slice.
        OptionField.LORA_NAME ->
            config.lora.loraName?.let { ModelChoice(field, it, shape, modifier) }
        OptionField.HIGHNOISE_LORA_NAME ->
            m.highnoiseLora?.let { ModelChoice(field, it, shape, modifier) }
        OptionField.LOWNOISE_LORA_NAME ->
            m.lownoiseLora?.let { ModelChoice(field, it, shape, modifier) }
        OptionField.CHECKPOINT -> m.checkpoint?.let { ModelChoice(field, it, shape, modifier) }
        OptionField.UNET -> m.unet?.let { ModelChoice(field, it, shape, modifier) }
        OptionField.HIGHNOISE_UNET -> m.highnoiseUnet?.let { ModelChoice(field, it, shape, modifier) }
        OptionField.LOWNOISE_UNET -> m.lownoiseUnet?.let { ModelChoice(field, it, shape, modifier) }
        OptionField.VAE -> m.vae?.let { ModelChoice(field, it, shape, modifier) }
        OptionField.AUDIO_VAE -> m.audioVae?.let { ModelChoice(field, it, shape, modifier) }
        OptionField.CLIP -> m.clip?.let { ModelChoice(field, it, shape, modifier) }
        OptionField.CLIP1 -> m.clip1?.let { ModelChoice(field, it, shape, modifier) }
        OptionField.CLIP2 -> m.clip2?.let { ModelChoice(field, it, shape, modifier) }
        OptionField.CLIP3 -> m.clip3?.let { ModelChoice(field, it, shape, modifier) }
        OptionField.CLIP4 -> m.clip4?.let { ModelChoice(field, it, shape, modifier) }
        OptionField.TEXT_ENCODER -> m.textEncoder?.let { ModelChoice(field, it, shape, modifier) }
        OptionField.LATENT_UPSCALE_MODEL ->
            m.latentUpscaleModel?.let { ModelChoice(field, it, shape, modifier) }
    }
}

/** The placeholder key for [field], or null for fields with their own fixed copy. */
private fun placeholderKey(field: OptionField): String? = when (field) {
    // The workflow row and the three chains have no placeholder key, so fieldLabels can never
    // relabel them.
    OptionField.WORKFLOW,
    OptionField.LORA_CHAIN,
    OptionField.HIGHNOISE_LORA_CHAIN,
    OptionField.LOWNOISE_LORA_CHAIN,
    -> null
    OptionField.SEED -> "seed"
    OptionField.WIDTH -> "width"
    OptionField.HEIGHT -> "height"
    OptionField.LENGTH -> "length"
    // The key for FPS is frame_rate, not fps, so a label override must use that name.
    OptionField.FPS -> "frame_rate"
    OptionField.STEPS -> "steps"
    OptionField.MEGAPIXELS -> "megapixels"
    OptionField.BATCH_SIZE -> "batch_size"
    OptionField.SCALE_BY -> "scale_by"
    OptionField.SAMPLER -> "sampler_name"
    OptionField.SCHEDULER -> "scheduler"
    OptionField.CFG -> "cfg"
    OptionField.CLIP_LAYER -> "stop_at_clip_layer"
    OptionField.DENOISE -> "denoise"
    OptionField.UPSCALE_METHOD -> "upscale_method"
    OptionField.LORA_NAME -> "lora_name"
    OptionField.HIGHNOISE_LORA_NAME -> "highnoise_lora_name"
    OptionField.LOWNOISE_LORA_NAME -> "lownoise_lora_name"
    OptionField.CHECKPOINT -> "ckpt_name"
    OptionField.UNET -> "unet_name"
    OptionField.HIGHNOISE_UNET -> "highnoise_unet_name"
    OptionField.LOWNOISE_UNET -> "lownoise_unet_name"
    OptionField.VAE -> "vae_name"
    OptionField.AUDIO_VAE -> "audio_vae_name"
    OptionField.CLIP -> "clip_name"
    OptionField.CLIP1 -> "clip_name1"
    OptionField.CLIP2 -> "clip_name2"
    OptionField.CLIP3 -> "clip_name3"
    OptionField.CLIP4 -> "clip_name4"
    OptionField.TEXT_ENCODER -> "text_encoder_name"
    OptionField.LATENT_UPSCALE_MODEL -> "latent_upscale_model"
}

/** Placeholder-keyed controls use the label from [LocalFieldLabels] when one is provided, else [fallbackRes]. */
@Composable
private fun fieldLabel(field: OptionField, @StringRes fallbackRes: Int): String {
    // Example: with fieldLabels mapping "cfg" to "Guidance", the CFG control is labelled Guidance.
    // With an empty map, or a map lacking the field's key, the fallback string resource is used.
    val inputName = placeholderKey(field)?.let { LocalFieldLabels.current[it] }
    return inputName ?: stringResource(fallbackRes)
}

@Composable
private fun NumberField(
    field: OptionField,
    parameter: NumberParameter,
    workflowName: String,
    modifier: Modifier,
    numeric: NumericField,
) {
    // Value, change callback and error pass straight through from the NumericField slice. Only the
    // label is resolved here, falling back to the parameter's own labelRes.
    ConstrainedNumberField(
        parameter = parameter,
        workflowName = workflowName,
        value = numeric.value,
        onValueChange = numeric.onValueChange,
        error = numeric.error,
        modifier = modifier,
        label = fieldLabel(field, parameter.labelRes),
    )
}

@Composable
private fun DropdownChoice(
    field: OptionField,
    choice: DropdownField,
    @StringRes fallbackRes: Int,
    shape: androidx.compose.ui.graphics.Shape,
    modifier: Modifier,
) {
    // The label resolves through fieldLabel with the resource the caller picked for this field.
    // Selection, options and callback come unchanged from the slice.
    ChoiceRow(
        label = fieldLabel(field, fallbackRes),
        selectedValue = choice.selectedValue,
        options = choice.options,
        onValueChange = choice.onValueChange,
        shape = shape,
        modifier = modifier,
    )
}

@Composable
private fun ModelChoice(
    field: OptionField,
    choice: ModelField,
    shape: androidx.compose.ui.graphics.Shape,
    modifier: Modifier,
) {
    // A non-null filteredOptions replaces the full option list. Unlike DropdownChoice, this passes
    // isFile = true, and the fallback label comes from the model slice itself.
    ChoiceRow(
        label = fieldLabel(field, choice.label),
        selectedValue = choice.selectedValue,
        options = choice.filteredOptions ?: choice.options,
        onValueChange = choice.onValueChange,
        shape = shape,
        modifier = modifier,
        isFile = true,
    )
}

@Composable
private fun ChainEditor(field: LoraChainField, modifier: Modifier) {
    // field.title is a string resource id resolved here. The chain, the available LoRAs and all
    // edit callbacks pass through unchanged.
    LoraChainEditor(
        title = stringResource(field.title),
        chain = field.chain,
        availableLoras = field.availableLoras,
        onAdd = field.onAdd,
        onRemove = field.onRemove,
        onNameChange = field.onNameChange,
        onStrengthChange = field.onStrengthChange,
        modifier = modifier,
    )
}

/**
 * Exhaustive, so a new OptionsSection needs a title here.
 */
@StringRes
private fun OptionsSection.sectionTitleRes(): Int = when (this) {
    OptionsSection.WORKFLOW -> R.string.label_workflow
    OptionsSection.QUICK -> R.string.label_section_quick
    OptionsSection.SAMPLING -> R.string.label_section_sampling
    OptionsSection.LORA -> R.string.label_section_lora
    OptionsSection.MODELS -> R.string.label_section_models
}

/**
 * Active LoRA count: model fields contribute a slot when they hold a value, chains contribute
 * their entries but only when visible. Independent of the model section's visibility filters.
 */
private fun loraCount(config: BottomSheetConfig): Int {
    // A model slot counts only when it exists and its selection is non-empty.
    val models = listOf(config.lora.loraName, config.models.highnoiseLora, config.models.lownoiseLora)
        .count { it != null && it.selectedValue.isNotEmpty() }
    // Example: a selected loraName, a null highnoise LoRA, a visible primary chain of 2 and an
    // invisible lownoise chain of 3 give 1 + 2 = 3.
    val chains = listOf(config.lora.primaryChain, config.lora.highnoiseChain, config.lora.lownoiseChain)
        .filterNotNull().filter { it.isVisible }.sumOf { it.chain.size }
    return models + chains
}

/**
 * Counts visible model slots whether or not they hold a selection. Example: a visible checkpoint
 * and vae plus an invisible clip give 2.
 */
private fun modelCount(config: BottomSheetConfig): Int {
    val m = config.models
    return listOf(
        m.checkpoint, m.unet, m.highnoiseUnet, m.lownoiseUnet, m.vae, m.audioVae,
        m.clip, m.clip1, m.clip2, m.clip3, m.clip4, m.textEncoder, m.latentUpscaleModel,
    ).filterNotNull().count { it.isVisible }
}

@Composable
private fun SectionHeader(title: String, expanded: Boolean, onCollapse: (() -> Unit)?) {
    // The title takes all remaining width, and the 2 dp top padding spaces the header from the
    // item above.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall,
        )
        // Both checks are needed: a non-null onCollapse alone does not show the button unless
        // expanded is also true.
        if (onCollapse != null && expanded) {
            TooltipIconButton(
                icon = Icons.Rounded.ExpandLess,
                contentDescription = stringResource(R.string.content_description_hide_section, title),
                onClick = onCollapse,
            )
        }
    }
}

/** Collapsed state: one row that expands the section on tap. */
@Composable
private fun SectionSummary(section: OptionsSection, config: BottomSheetConfig, onExpand: () -> Unit) {
    val p = config.parameters
    // The else branch yields an empty summary. Only SAMPLING, LORA and MODELS are collapsible, so
    // ConfigBottomSheetContent never sends another section here.
    val summary = when (section) {
        // listOfNotNull drops absent values, and the blank filter drops empty selections before
        // joining with a comma and a space. Example: sampler euler, scheduler normal, an invisible
        // cfg and no other slices give "euler, normal".
        OptionsSection.SAMPLING -> listOfNotNull(
            p.sampler?.selectedValue,
            p.scheduler?.selectedValue,
            p.cfg?.takeIf { it.isVisible }?.let {
                // Numeric parts appear only when their field is visible. They are formatted
                // through label_name_value with the same label the field itself would show, so
                // fieldLabels overrides apply here too.
                stringResource(
                    R.string.label_name_value,
                    fieldLabel(OptionField.CFG, R.string.label_cfg),
                    it.value,
                )
            },
            p.stopAtClipLayer?.takeIf { it.isVisible }?.let {
                stringResource(
                    R.string.label_name_value,
                    fieldLabel(OptionField.CLIP_LAYER, R.string.label_stop_at_clip_layer),
                    it.value,
                )
            },
            p.upscaleMethod?.selectedValue,
            p.scaleBy?.takeIf { it.isVisible }?.let {
                stringResource(
                    R.string.label_name_value,
                    fieldLabel(OptionField.SCALE_BY, R.string.label_scale_by),
                    it.value,
                )
            },
        ).filter { it.isNotBlank() }.joinToString(", ")
        // Zero LoRAs uses its own string instead of the plural form.
        OptionsSection.LORA -> loraCount(config).let { n ->
            if (n == 0) {
                stringResource(R.string.label_no_loras)
            } else {
                pluralStringResource(R.plurals.label_lora_count, n, n)
            }
        }
        // Models always use the plural resource, zero included.
        OptionsSection.MODELS -> modelCount(config).let { n ->
            pluralStringResource(R.plurals.label_models_count, n, n)
        }
        else -> ""
    }
    // The section title goes only into SummaryRow's accessibility description; the visible text is
    // the summary.
    SummaryRow(stringResource(section.sectionTitleRes()), summary, onExpand)
}

/** A collapsed group's summary row; tapping it expands the group. */
@Composable
private fun SummaryRow(title: String, summary: String, onExpand: () -> Unit) {
    // title is used only for the stateDescription semantics. The visible text is the summary
    // alone, cut to one line with an ellipsis.
    val description = stringResource(R.string.content_description_show_section, title)
    SegmentedListItem(
        onClick = onExpand,
        shapes = groupShapes(0, 1),
        colors = ListItemDefaults.segmentedColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        ),
        trailingContent = { Icon(Icons.Rounded.ExpandMore, contentDescription = null) },
        modifier = Modifier
            .fillMaxWidth()
            .semantics { stateDescription = description },
        content = {
            Text(
                text = summary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
    )
}

@Composable
private fun WorkflowSection(config: WorkflowConfig) {
    // Only the selected workflow name, icon and groups are passed on; no modifier or callback is
    // given.
    WorkflowRow(
        workflowName = config.selectedWorkflow,
        icon = config.icon,
        groups = config.groups,
    )
}
