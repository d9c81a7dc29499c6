package com.zalbero.core.system

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import com.zalbero.R
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val TAG = "SoundManager"

/** Plays the webhook trigger chime (R.raw.webhook_trigger) for the settings sound test. */
@Singleton
class SoundManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private var player: MediaPlayer? = null

    private val _isPlaying = MutableStateFlow(false)
    /** True from [playWebhookTrigger] until the sound ends or [stop] is called. */
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /** Starts the chime from the beginning, stopping one that is still playing. */
    fun playWebhookTrigger() {
        stop()
        try {
            val mp = MediaPlayer.create(context, R.raw.webhook_trigger) ?: return
            mp.setOnCompletionListener { stop() }
            player = mp
            mp.start()
            _isPlaying.value = true
        } catch (e: Exception) {
            Log.w(TAG, "Cannot play webhook sound: ${e.message}")
            stop()
        }
    }

    fun stop() {
        player?.let { mp ->
            runCatching { if (mp.isPlaying) mp.stop() }
            mp.release()
        }
        player = null
        _isPlaying.value = false
    }
}
