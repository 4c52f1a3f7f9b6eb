/*
 * Choices for filtering by workflow type. Each entry holds the set of types it admits, and ALL
 * holds every type.
 */
package sh.hnet.comfychair.viewmodel

import sh.hnet.comfychair.WorkflowType

enum class WorkflowFilter(val types: Set<WorkflowType>) {
    ALL(WorkflowType.entries.toSet()),
    TTI(setOf(WorkflowType.TTI)),
    ITI(setOf(WorkflowType.ITI_EDITING, WorkflowType.ITI_INPAINTING)),
    TTV(setOf(WorkflowType.TTV)),
    ITV(setOf(WorkflowType.ITV)),
    V2V(setOf(WorkflowType.V2V))
}
