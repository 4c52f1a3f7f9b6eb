@file:JvmName("SourceUploadsKt")

package sh.hnet.comfychair.viewmodel

/**
 * The staged server name when [media] is the very object this source was staged from, so the server
 * input needs no re-staging; null otherwise. This is the identity check behind [SourceUploads.image].
 */
fun ServerSource?.nameWhile(media: Any?): String? =
    this?.takeIf { media != null && it.media === media }?.name
