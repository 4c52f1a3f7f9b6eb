/*
 * The five generation screens a preset can be scoped to.
 */
package sh.hnet.comfychair.model

/** The generation screen a prompt preset belongs to. */
enum class ScreenType {
    TEXT_TO_IMAGE,
    IMAGE_TO_IMAGE,
    TEXT_TO_VIDEO,
    IMAGE_TO_VIDEO,
    VIDEO_TO_VIDEO,
}
