package sh.hnet.comfychair.ui.components.config

/**
 * One option section in displayed order: the [section] key, or `null` for the single flat group a
 * small option set renders. [rows] are the rows left after dropping [OptionField]s the workflow
 * can't expose.
 */
data class OptionsSectionLayout(
    val section: OptionsSection?,
    val rows: List<List<OptionField>>,
)
