/*
 * Lists the two view modes of the video-to-video screen, which starts in SOURCE.
 */
package sh.hnet.comfychair.viewmodel

enum class VideoToVideoViewMode { SOURCE, PREVIEW }
