/*
 * Tracks the chosen candidate for one field, where index -1 means none; the getters derive mapped
 * and remapping status from that index.
 */
package sh.hnet.comfychair.workflow

/**
 * Per-field mapping state: which candidate node/input is selected.
 */
data class FieldMappingState(
    val field: RequiredField,
    val candidates: List<FieldCandidate>,
    val selectedCandidateIndex: Int = -1,
) {
    val selectedCandidate: FieldCandidate?
        get() = candidates.getOrNull(selectedCandidateIndex)

    val hasMultipleCandidates: Boolean
        get() = candidates.size > 1

    /**
     * An index past the list's end yields a null candidate, so it counts as unmapped.
     */
    val isMapped: Boolean
        get() = selectedCandidateIndex >= 0 && selectedCandidate != null

    val isRequiredField: Boolean = field.isRequired

    /**
     * An empty candidate list never needs remapping, even with nothing selected.
     */
    val needsRemapping: Boolean
        get() = candidates.isNotEmpty() && selectedCandidateIndex < 0
}
