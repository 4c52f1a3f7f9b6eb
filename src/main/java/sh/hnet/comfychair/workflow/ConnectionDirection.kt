package sh.hnet.comfychair.workflow

/**
 * Direction of an in-progress connection drag.
 */
enum class ConnectionDirection {
    /** Dragging from an output slot to find a compatible input slot. */
    OUTPUT_TO_INPUT,
    /** Dragging from an input slot to find a compatible output slot. */
    INPUT_TO_OUTPUT,
}
