/*
 * Names the two video scale options, FIT and CROP.
 */
package sh.hnet.comfychair.ui.components

enum class VideoScaleMode { FIT, CROP }
