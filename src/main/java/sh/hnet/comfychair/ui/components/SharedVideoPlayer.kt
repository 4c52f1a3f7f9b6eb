/*
 * Keeps one app-wide ExoPlayer that a preview surface and a viewer surface share, and publishes
 * its playback status as a StateFlow. Callers register as consumers, call prepareVideo to load or
 * rewind a uri and then startPlayback. Unregistering the last consumer stops the player after a
 * 100 ms delay on the main looper, and any new registration or prepare cancels that stop. Sound is
 * tracked per surface: the preview is unmuted only for the uri the user unmuted, while the viewer
 * keeps one mute flag and remembered positions for each uri. Frame stepping and snapping use the
 * video track's frame rate, or 24 fps when none is known.
 */
package sh.hnet.comfychair.ui.components

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import sh.hnet.comfychair.cache.InMemoryVideo
import sh.hnet.comfychair.storage.AppSettings

object SharedVideoPlayer {

    enum class Surface { PREVIEW, VIEWER }

    /**
     * The listener rebuilds this whole object on every player event; null fields mean the value is
     * not known yet.
     */
    data class State(
        val isLoading: Boolean = true,
        val isPlaying: Boolean = false,
        val durationMs: Long? = null,
        val hasAudio: Boolean? = null,
        val frameRate: Float? = null,
        val muted: Boolean = true,
        val loop: Boolean = true,
        val ended: Boolean = false,
    )

    private const val DEFAULT_FRAME_RATE = 24.0

    private var exoPlayer: ExoPlayer? = null
    private var isInitialized = false
    var currentUri: Uri? = null
        private set
    /**
     * Clamped so it never goes below zero, even if unregister is called more times than register.
     */
    private var consumerCount = 0
    private var pendingStopRunnable: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var surface: Surface = Surface.PREVIEW
    /**
     * The only uri the preview plays with sound; any other uri shown in the preview is muted.
     */
    private var previewSoundUri: Uri? = null
    private var viewerMuted: Boolean = false
    /**
     * One-shot resume positions: startPlayback removes the entry it uses, and startViewerSession
     * clears them all.
     */
    private val viewerPositions = HashMap<Uri, Long>()

    /**
     * Creates the player lazily on first use: looping, paused and silent, with media read through
     * InMemoryVideo's data source factory.
     */
    fun getPlayer(context: Context): ExoPlayer {
        var player = exoPlayer
        if (player == null) {
            player = ExoPlayer.Builder(context.applicationContext)
                .setMediaSourceFactory(
                    DefaultMediaSourceFactory(InMemoryVideo.dataSourceFactory(context))
                )
                .build()
            player.repeatMode = Player.REPEAT_MODE_ONE
            player.playWhenReady = false
            player.volume = 0f
            player.addListener(stateListener)
            exoPlayer = player
            isInitialized = true
        }
        return player
    }

    fun registerConsumer(context: Context): ExoPlayer {
        consumerCount++
        pendingStopRunnable?.let { handler.removeCallbacks(it) }
        pendingStopRunnable = null
        return getPlayer(context)
    }

    fun unregisterConsumer() {
        consumerCount--
        if (consumerCount <= 0) {
            consumerCount = 0
            pendingStopRunnable?.let { handler.removeCallbacks(it) }

            // Stop shortly after the last consumer leaves, unless another registers meanwhile.
            val stopRunnable = Runnable {
                // Checked again when the runnable runs, so a consumer that registers within the
                // delay keeps the player running.
                if (consumerCount == 0) {
                    rememberViewerPosition()
                    exoPlayer?.stop()
                    currentUri = null
                }
                pendingStopRunnable = null
            }
            pendingStopRunnable = stopRunnable
            handler.postDelayed(stopRunnable, 100)
        }
    }

    fun prepareVideo(
        context: Context,
        uri: Uri,
        surface: Surface = Surface.PREVIEW,
    ) {
        pendingStopRunnable?.let { handler.removeCallbacks(it) }
        pendingStopRunnable = null

        val player = getPlayer(context)
        // This runs before the surface field is reassigned, so the outgoing video's position is
        // saved under the surface it was actually shown on.
        if (uri != currentUri) rememberViewerPosition()
        this.surface = surface
        if (surface == Surface.PREVIEW && uri != previewSoundUri) {
            previewSoundUri = null
        }
        // The preview always loops; the viewer follows the stored viewer-loop setting.
        player.repeatMode =
            if (surface == Surface.PREVIEW || AppSettings.isViewerLoop(context))
                Player.REPEAT_MODE_ONE
            else Player.REPEAT_MODE_OFF
        applySound(player, muted = if (surface == Surface.PREVIEW) previewSoundUri != uri else viewerMuted)

        // The same uri is not reloaded; it is only paused and rewound, and startPlayback then
        // seeks to any remembered position.
        if (currentUri != uri) {
            player.stop()
            player.setMediaItem(MediaItem.fromUri(uri))
            player.playWhenReady = false
            player.prepare()
            currentUri = uri
        } else {
            player.playWhenReady = false
            player.seekTo(0)
        }
    }

    fun startPlayback() {
        exoPlayer?.apply {
            // On the viewer, the remembered position is consumed so that it is used once;
            // everything else starts at 0.
            val start = if (surface == Surface.VIEWER) {
                currentUri?.let { viewerPositions.remove(it) } ?: 0L
            } else 0L
            seekTo(start)
            playWhenReady = true
            play()
        }
    }

    fun setMuted(muted: Boolean) {
        val player = exoPlayer ?: return
        when (surface) {
            // Unmuting in the preview binds sound to the current uri only, so the next video shown
            // in the preview starts muted again.
            Surface.PREVIEW -> previewSoundUri = if (muted) null else currentUri
            Surface.VIEWER -> viewerMuted = muted
        }
        applySound(player, muted)
    }

    fun startViewerSession() {
        viewerMuted = false
        viewerPositions.clear()
    }

    private fun rememberViewerPosition() {
        val player = exoPlayer ?: return
        val uri = currentUri ?: return
        if (surface != Surface.VIEWER) return
        // A video that has finished is stored as 0, so reopening it starts from the beginning.
        viewerPositions[uri] =
            if (player.playbackState == Player.STATE_ENDED) 0L else player.currentPosition
    }

    fun setViewerLoop(context: Context, loop: Boolean) {
        AppSettings.setViewerLoop(context, loop)
        if (surface == Surface.VIEWER) {
            exoPlayer?.repeatMode =
                if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        }
    }

    fun togglePlayback() {
        val player = exoPlayer ?: return
        // Calling play() in the ended state does not restart, so playback is rewound first.
        if (player.playbackState == Player.STATE_ENDED) {
            player.seekTo(0)
            player.play()
            return
        }
        if (player.isPlaying) player.pause() else player.play()
    }

    fun positionMs(): Long = exoPlayer?.currentPosition?.coerceAtLeast(0L) ?: 0L

    fun seekTo(positionMs: Long, exact: Boolean = true) {
        val player = exoPlayer ?: return
        player.setSeekParameters(
            if (exact) SeekParameters.EXACT
            else SeekParameters.CLOSEST_SYNC
        )
        player.seekTo(positionMs.coerceAtLeast(0L))
    }

    fun stepFrame(direction: Int) {
        val player = exoPlayer ?: return
        if (player.isPlaying) player.pause()

        val fps = _state.value.frameRate?.toDouble() ?: DEFAULT_FRAME_RATE
        // Without a known duration the player stays paused and nothing is sought.
        val duration = _state.value.durationMs ?: return
        // Example at 24 fps, 1000 ms, direction +1: index floor(1001*24/1000)=24, plus 1 gives 25,
        // and frameStartMs gives floor(25000/24)=1041 ms, clamped to the duration.
        val index = frameIndexAt(player.currentPosition, fps) + direction
        val target = frameStartMs(index, fps).coerceIn(0L, duration)
        seekTo(target, exact = true)
    }

    fun startScrub() { exoPlayer?.setScrubbingModeEnabled(true) }
    fun scrubTo(positionMs: Long) { exoPlayer?.seekTo(positionMs.coerceAtLeast(0L)) }
    fun endScrub(positionMs: Long) {
        exoPlayer?.setScrubbingModeEnabled(false)
        seekToFrameAt(positionMs)
    }

    fun seekToFrameAt(positionMs: Long) {
        val fps = _state.value.frameRate?.toDouble() ?: DEFAULT_FRAME_RATE
        seekTo(frameStartMs(frameIndexAt(positionMs, fps), fps), exact = true)
    }

    /**
     * The extra 1 ms offsets the flooring in frameStartMs: frame 25 starts at 1041 ms, and
     * (1041+1)*24/1000=25.008 maps back to 25, whereas 1041*24/1000=24.984 would give 24 and a
     * step would land on the same frame again.
     */
    fun frameIndexAt(positionMs: Long, fps: Double): Int =
        kotlin.math.floor((positionMs + 1L) * fps / 1000.0).toInt().coerceAtLeast(0)

    private fun frameStartMs(index: Int, fps: Double): Long =
        kotlin.math.floor(index.coerceAtLeast(0) * 1000.0 / fps).toLong()

    private fun applySound(player: ExoPlayer, muted: Boolean) {
        player.volume = if (muted) 0f else 1f
        val attrs = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        // Audio focus is requested only while the player is audible, so muted playback does not
        // interrupt other apps' audio.
        player.setAudioAttributes(attrs, /* handleAudioFocus = */ !muted)
        _state.update { it.copy(muted = muted) }
    }

    fun pause() {
        exoPlayer?.pause()
    }

    fun resume() {
        // Play only resumes while a consumer is registered and a uri is loaded.
        if (exoPlayer != null && currentUri != null && consumerCount > 0) {
            exoPlayer?.play()
        }
    }

    fun isCurrentUri(uri: Uri?): Boolean = uri != null && uri == currentUri

    /**
     * Returns everything to the first-use state; the next getPlayer call builds a new player.
     */
    fun release() {
        pendingStopRunnable?.let { handler.removeCallbacks(it) }
        pendingStopRunnable = null
        exoPlayer?.release()
        exoPlayer = null
        currentUri = null
        isInitialized = false
        consumerCount = 0
    }

    fun isReady(): Boolean = isInitialized && exoPlayer != null

    private val stateListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            val durationMs = player.duration
                .takeIf { it != androidx.media3.common.C.TIME_UNSET && it > 0 }
            // Frame rate is read from the first format of the first video track group, when one
            // exists.
            val format = (player.currentTracks.takeIf { !it.isEmpty }
                ?.groups?.firstOrNull { it.type == androidx.media3.common.C.TRACK_TYPE_VIDEO }
            )?.takeIf { it.length > 0 }
                ?.getTrackFormat(0)
            _state.value = State(
                isLoading = player.playbackState == Player.STATE_BUFFERING
                        || player.playbackState == Player.STATE_IDLE
                        || durationMs == null,
                isPlaying = player.isPlaying,
                durationMs = durationMs,
                hasAudio = if (player.currentTracks.isEmpty) null
                           else player.currentTracks.containsType(androidx.media3.common.C.TRACK_TYPE_AUDIO),
                frameRate = format?.frameRate?.takeIf { it > 0 },
                muted = player.volume == 0f,
                loop = player.repeatMode != Player.REPEAT_MODE_OFF,
                ended = player.playbackState == Player.STATE_ENDED,
            )
        }
    }
}
