/*
 * Enumerates two views, GALLERY and MEDIA_VIEWER, one of which is active.
 */
package sh.hnet.comfychair.cache

enum class ActiveView { GALLERY, MEDIA_VIEWER }
