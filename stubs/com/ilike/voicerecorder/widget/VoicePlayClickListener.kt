// Stands in for the voice recorder library's VoicePlayClickListener: plays a voice message through
// MediaPlayer, animating the bubble's icon while it plays. Starting one stops the one playing.
package com.ilike.voicerecorder.widget

import android.app.Activity
import android.graphics.drawable.AnimationDrawable
import android.media.MediaPlayer
import android.widget.ImageView

class VoicePlayClickListener(private val iv: ImageView, activity: Activity) {
    private var playingRes = 0
    private var stopRes = 0

    fun setPlayingIconDrawableResoure(res: Int) {
        playingRes = res
    }

    fun setStopPlayIcon(res: Int) {
        stopRes = res
    }

    fun playUrlVoice(urlOrPath: String) {
        playing?.stop()
        val player = MediaPlayer()
        playing = this
        this.player = player
        player.setDataSource(urlOrPath)
        player.setOnPreparedListener {
            iv.setImageResource(playingRes)
            (iv.drawable as? AnimationDrawable)?.start()
            it.start()
        }
        player.setOnCompletionListener { stop() }
        player.prepareAsync()
    }

    private var player: MediaPlayer? = null

    private fun stop() {
        player?.release()
        player = null
        if (playing == this) playing = null
        iv.setImageResource(stopRes)
    }

    private companion object {
        var playing: VoicePlayClickListener? = null
    }
}
