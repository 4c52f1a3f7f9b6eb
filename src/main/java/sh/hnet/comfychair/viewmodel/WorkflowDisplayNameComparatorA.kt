package sh.hnet.comfychair.viewmodel

/**
 * Orders workflows by display name.
 */
private fun compareDisplayNames(a: WorkflowItem, b: WorkflowItem): Int =
    compareValues(a.displayName, b.displayName)
