package sh.hnet.comfychair.ui.screens

import android.content.Context
import android.net.Uri
import sh.hnet.comfychair.ui.components.readShownVideo

/** Reads the video at [videoUri] for display, delegating to [readShownVideo]. */
private suspend fun readShownVideoMedia(
    context: Context,
    videoUri: Uri,
) = readShownVideo(context, videoUri)
