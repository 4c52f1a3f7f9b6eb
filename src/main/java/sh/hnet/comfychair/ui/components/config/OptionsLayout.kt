package sh.hnet.comfychair.ui.components.config

/**
 * The resolved shape of the "More options" sheet for one workflow.
 *
 * @param sectioned true when the option set is too large to lay out flat and is partitioned into
 *   the section keys; false for a small option set that is shown as a single unlabelled group.
 * @param fieldCount the number of visible built-in fields (outside the Workflow section) plus the
 *   custom fields this layout was computed for.
 * @param sections the sections that actually contain rows — the Workflow section first, then one
 *   entry per category when [sectioned], or a single unlabelled group of all rows when not.
 */
data class OptionsLayout(
    val sectioned: Boolean,
    val fieldCount: Int,
    val sections: List<OptionsSectionLayout>,
) {
    /** All fields this layout shows, flattened across every row of every section. */
    val fields: List<OptionField> get() = sections.flatMap { sl -> sl.rows.flatten() }
}
