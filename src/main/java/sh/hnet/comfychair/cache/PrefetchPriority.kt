package sh.hnet.comfychair.cache

/**
 * Distance-based prefetch priority tiers.
 */
enum class PrefetchPriority(val value: Int) {
    /**
     * The value grows with distance: ADJACENT is 1, DISTANT is 3.
     */
    ADJACENT(1),

    NEARBY(2),

    DISTANT(3),
}
