package sh.hnet.comfychair.ui.screens

import android.content.Context
import android.net.Uri
import sh.hnet.comfychair.ui.components.SourceMedia
import sh.hnet.comfychair.ui.components.readShownVideo

// Reads the shown video as source media.
internal suspend fun readVideoSource(context: Context, uri: Uri): SourceMedia? = readShownVideo(context, uri)
