/*
 * Orders workflows by name without regard to case, by comparing lowercased copies of both names.
 */
package sh.hnet.comfychair

import java.util.Comparator

class WorkflowNameComparator : Comparator<WorkflowManager.Workflow> {
    override fun compare(
        first: WorkflowManager.Workflow,
        second: WorkflowManager.Workflow,
    ) = compareValues(first.name.lowercase(), second.name.lowercase())
}
