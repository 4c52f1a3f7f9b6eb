package sh.hnet.comfychair.viewmodel

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.flow.update
import sh.hnet.comfychair.cache.MediaStateHolder
import sh.hnet.comfychair.R

// Caches the loaded bitmap and shows it as the source; emits an error toast if loading failed.
internal suspend fun ImageToVideoViewModel.applySource(
	load: suspend () -> Bitmap?,
	context: Context,
	serverName: String?
) {
	val bitmap = load()
	if (bitmap != null) {
		MediaStateHolder.putBitmap(MediaStateHolder.MediaKey.ItvSource, bitmap, context)
		// A null serverName sets sourceServer to null, so a local pick drops any earlier server
		// source.
		_uiState.update {
			it.copy(
				sourceImage = bitmap,
				sourceServer = serverName?.let { name -> ServerSource(name, bitmap) },
			)
		}
	} else {
		// On failure the previous image and cache stay untouched.
		_events.emit(GenerationScreenEvent.ShowToast(R.string.error_save_image))
	}
}
