/*
 * Sorts required fields before non-required ones: required counts as 0, others as 1, so same-kind
 * pairs compare equal.
 */
package sh.hnet.comfychair.viewmodel

import sh.hnet.comfychair.workflow.FieldMappingState

class RequiredFieldFirstComparator : Comparator<FieldMappingState> {
    override fun compare(o1: FieldMappingState, o2: FieldMappingState): Int =
        compareValues(if (!o1.isRequiredField) 1 else 0, if (!o2.isRequiredField) 1 else 0)
}
