/*
 * Maps each workflow type to the string resource used as its section title, keeping the pairs in a
 * fixed display order.
 */
package sh.hnet.comfychair

object WorkflowTypeDisplay {
    val allTypes =
        listOf(
            WorkflowType.TTI to R.string.workflow_section_tti,
            WorkflowType.ITI_INPAINTING to R.string.workflow_section_iti_inpainting,
            WorkflowType.ITI_EDITING to R.string.workflow_section_iti_editing,
            WorkflowType.TTV to R.string.workflow_section_ttv,
            WorkflowType.ITV to R.string.workflow_section_itv,
            WorkflowType.V2V to R.string.workflow_section_v2v,
        )

    /**
     * first throws NoSuchElementException for a type with no pair in allTypes, so a new
     * WorkflowType needs an entry there.
     */
    fun getDisplayNameResId(type: WorkflowType): Int = allTypes.first { it.first == type }.second
}
