@file:JvmName("OptionsLayoutKt")

package sh.hnet.comfychair.ui.components.config

import sh.hnet.comfychair.model.WorkflowCapabilities

/**
 * Field count above which the options sheet switches from a single flat group to categorised
 * headers. Measured against the combined built-in fields + custom inputs [optionsLayout] will
 * render — not the workflow's total detected options — so a workflow with few built-in options
 * but many custom inputs (or vice versa) is judged on what the sheet really shows.
 */
const val FLAT_OPTIONS_MAX_FIELDS: Int = 8

/** Row templates per section; fields listed on the same row share it when both are present. */
private val templates: Map<OptionsSection, List<List<OptionField>>> = mapOf(
    OptionsSection.WORKFLOW to listOf(
        listOf(OptionField.WORKFLOW),
    ),
    OptionsSection.QUICK to listOf(
        listOf(OptionField.SEED),
        listOf(OptionField.WIDTH, OptionField.HEIGHT),
        listOf(OptionField.LENGTH, OptionField.FPS),
        listOf(OptionField.STEPS, OptionField.MEGAPIXELS),
        listOf(OptionField.BATCH_SIZE, OptionField.SCALE_BY),
    ),
    OptionsSection.SAMPLING to listOf(
        listOf(OptionField.SAMPLER),
        listOf(OptionField.SCHEDULER),
        listOf(OptionField.CFG, OptionField.CLIP_LAYER),
        listOf(OptionField.DENOISE),
        listOf(OptionField.UPSCALE_METHOD),
    ),
    OptionsSection.LORA to listOf(
        listOf(OptionField.LORA_NAME),
        listOf(OptionField.HIGHNOISE_LORA_NAME),
        listOf(OptionField.LOWNOISE_LORA_NAME),
        listOf(OptionField.LORA_CHAIN),
        listOf(OptionField.HIGHNOISE_LORA_CHAIN),
        listOf(OptionField.LOWNOISE_LORA_CHAIN),
    ),
    OptionsSection.MODELS to listOf(
        listOf(OptionField.CHECKPOINT),
        listOf(OptionField.UNET),
        listOf(OptionField.HIGHNOISE_UNET),
        listOf(OptionField.LOWNOISE_UNET),
        listOf(OptionField.VAE),
        listOf(OptionField.AUDIO_VAE),
        listOf(OptionField.CLIP),
        listOf(OptionField.CLIP1),
        listOf(OptionField.CLIP2),
        listOf(OptionField.CLIP3),
        listOf(OptionField.CLIP4),
        listOf(OptionField.TEXT_ENCODER),
        listOf(OptionField.LATENT_UPSCALE_MODEL),
    ),
)

/**
 * The when has no else branch, so every new OptionField needs a mapping here. WORKFLOW is always
 * present, which keeps the Workflow section non-empty.
 */
private fun has(caps: WorkflowCapabilities, field: OptionField): Boolean = when (field) {
    OptionField.WORKFLOW -> true
    OptionField.SEED -> caps.hasSeed
    OptionField.WIDTH -> caps.hasWidth
    OptionField.HEIGHT -> caps.hasHeight
    OptionField.LENGTH -> caps.hasLength
    OptionField.FPS -> caps.hasFrameRate
    OptionField.STEPS -> caps.hasSteps
    OptionField.MEGAPIXELS -> caps.hasMegapixels
    OptionField.DENOISE -> caps.hasDenoise
    OptionField.BATCH_SIZE -> caps.hasBatchSize
    OptionField.SAMPLER -> caps.hasSamplerName
    OptionField.SCHEDULER -> caps.hasScheduler
    OptionField.CFG -> caps.hasCfg
    OptionField.CLIP_LAYER -> caps.hasStopAtClipLayer
    OptionField.UPSCALE_METHOD -> caps.hasUpscaleMethod
    OptionField.SCALE_BY -> caps.hasScaleBy
    OptionField.LORA_NAME -> caps.hasLoraName
    OptionField.HIGHNOISE_LORA_NAME -> caps.hasHighnoiseLoraName
    OptionField.LOWNOISE_LORA_NAME -> caps.hasLownoiseLoraName
    OptionField.LORA_CHAIN -> caps.hasLora
    OptionField.HIGHNOISE_LORA_CHAIN -> caps.hasHighnoiseLora
    OptionField.LOWNOISE_LORA_CHAIN -> caps.hasLownoiseLora
    OptionField.CHECKPOINT -> caps.hasCheckpointName
    OptionField.UNET -> caps.hasUnetName
    OptionField.HIGHNOISE_UNET -> caps.hasHighnoiseUnetName
    OptionField.LOWNOISE_UNET -> caps.hasLownoiseUnetName
    OptionField.VAE -> caps.hasVaeName
    OptionField.AUDIO_VAE -> caps.hasAudioVaeName
    OptionField.CLIP -> caps.hasClipName
    OptionField.CLIP1 -> caps.hasClipName1
    OptionField.CLIP2 -> caps.hasClipName2
    OptionField.CLIP3 -> caps.hasClipName3
    OptionField.CLIP4 -> caps.hasClipName4
    OptionField.TEXT_ENCODER -> caps.hasTextEncoderName
    OptionField.LATENT_UPSCALE_MODEL -> caps.hasLatentUpscaleModel
}

/**
 * Filter a section's rows by capability, then pair up any half-width neighbours: two adjacent rows
 * that each reduce to exactly one [OptionField.half] field merge into a single two-up row; an odd
 * field stays single-width.
 */
private fun rowsFor(
    templateRows: List<List<OptionField>>,
    present: (OptionField) -> Boolean,
): List<List<OptionField>> {
    // Capabilities are checked per field, so a row can shrink. For example, [WIDTH, HEIGHT]
    // becomes [WIDTH] when only width is exposed. Rows with nothing left are dropped before
    // pairing.
    val kept = templateRows.map { row -> row.filter(present) }.filter { it.isNotEmpty() }
    val merged = mutableListOf<List<OptionField>>()
    for (row in kept) {
        val prev = merged.lastOrNull()
        // Merge only two single half-width fields. A field after an already merged pair stays on
        // its own row rather than being wedged into a three-up arrangement.
        if (
            row.size == 1 &&
            row[0].half &&
            prev != null &&
            prev.size == 1 &&
            prev[0].half
        ) {
            // The merged row has two fields, so the next row sees prev.size == 2 and is appended
            // on its own. Pairs never grow past two.
            merged[merged.lastIndex] = prev + row
        } else {
            merged += row
        }
    }
    return merged
}

/**
 * Rows keep template order. In the flat layout, a half-width field ending one category can pair
 * with one starting the next category.
 */
fun optionsLayout(capabilities: WorkflowCapabilities, customFieldCount: Int = 0): OptionsLayout {
    val present: (OptionField) -> Boolean = { has(capabilities, it) }

    // The Workflow fields; always the first section.
    val workflowRows = rowsFor(templates.getValue(OptionsSection.WORKFLOW), present)
    // The Workflow section is not checked for emptiness, because has() always yields [[WORKFLOW]].
    val workflowSection = OptionsSectionLayout(OptionsSection.WORKFLOW, workflowRows)

    // The remaining (non-[OptionsSection.WORKFLOW]) categories, in enum order. The big set
    // partitions them by section; the small set flattens their rows into one unlabelled group.
    val categorySections = OptionsSection.entries.drop(1) // QUICK, SAMPLING, MODELS, LORA

    // The displayed field count drives the categorised-vs-flat decision, so measure the fields this
    // sheet will actually render: each built-in field that survives the capability gate, plus the
    // workflow's custom inputs. Counting only the built-ins would let a workflow with few built-ins
    // but many custom inputs read as "small" and render as one enormous flat group.
    val builtinFieldCount = categorySections
        .sumOf { key -> templates.getValue(key).flatten().count(present) }
    // WORKFLOW is not counted. For example, seed, width, height, steps and cfg give 5 built-ins;
    // with 4 custom inputs the total is 9, which is above 8, so the sheet is sectioned.
    val fieldCount = builtinFieldCount + customFieldCount

    // The comparison is strict, so exactly 8 fields still render flat. The drop(1) above relies on
    // WORKFLOW being the first enum entry.
    val categorySectionLayouts = if (fieldCount > FLAT_OPTIONS_MAX_FIELDS) {
        // BIG: each category gets its own header.
        categorySections
            .map { key -> OptionsSectionLayout(key, rowsFor(templates.getValue(key), present)) }
            .filter { it.rows.isNotEmpty() }
    } else {
        // SMALL: flatten every category into one unlabelled group.
        val rows = rowsFor(
            categorySections.flatMap { templates.getValue(it) },
            present,
        )
        // If no category field survives, no group is added and sections holds only the Workflow
        // section.
        listOfNotNull(rows.takeIf { it.isNotEmpty() }?.let { OptionsSectionLayout(null, it) })
    }

    // This repeats the fieldCount > FLAT_OPTIONS_MAX_FIELDS test above. Both must change together, or sectioned could disagree
    // with the shape of sections.
    return OptionsLayout(
        sectioned = fieldCount > FLAT_OPTIONS_MAX_FIELDS,
        fieldCount = fieldCount,
        sections = listOf(workflowSection) + categorySectionLayouts,
    )
}
