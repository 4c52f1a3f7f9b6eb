package sh.hnet.comfychair.viewmodel

/** Orders workflow items by display name. */
class DisplayNameComparator : Comparator<WorkflowItem> {
    override fun compare(first: WorkflowItem, second: WorkflowItem): Int {
        // Uses displayName's natural ordering; for strings that is case-sensitive.
        return compareValues(first.displayName, second.displayName)
    }
}
