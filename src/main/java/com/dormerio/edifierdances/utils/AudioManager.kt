package com.dormerio.edifierdances.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri

/**
 * Plays one sound from a URL at a time; a new one stops the one playing.
 */
class AudioManager private constructor(private val context: Context) {

    interface OnPlayListener {
        fun onPlay()
        fun onCompletion()
    }

    private var listener: OnPlayListener? = null
    private var player: MediaPlayer? = null

    fun setOnPlayListener(listener: OnPlayListener) {
        this.listener = listener
    }

    /** Streams url; onPlay when it starts, onCompletion when it has played to the end. */
    fun playAudio(url: String?) {
        player?.release()
        player = null
        if (url.isNullOrEmpty()) return
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        try {
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            )
            mediaPlayer.setDataSource(context, Uri.parse(url))
            mediaPlayer.setOnPreparedListener {
                it.start()
                listener?.onPlay()
            }
            mediaPlayer.setOnCompletionListener { listener?.onCompletion() }
            mediaPlayer.setOnErrorListener { mp, _, _ ->
                mp.release()
                if (player === mp) player = null
                true
            }
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            mediaPlayer.release()
            player = null
        }
    }

    companion object {
        @Volatile
        private var instance: AudioManager? = null

        fun getInstance(context: Context): AudioManager =
            instance ?: synchronized(this) {
                instance ?: AudioManager(context.applicationContext).also { instance = it }
            }
    }
}
