/*
 * Plays the call ring in a loop through one MediaPlayer, held by the single instance that
 * instance() returns. play replaces any ring already playing, and stop releases the player.
 */
package com.hospital.common.util

import android.media.MediaPlayer
import com.hospital.common.R
import com.hospital.common.common.AppManager

/** The ring of a call, looped until stop(). */
class AVChatSoundPlayer private constructor() {
    enum class RingerTypeEnum { RING }

    private var player: MediaPlayer? = null

    fun play(type: RingerTypeEnum) {
        // Releasing any earlier player first keeps two rings from playing over each other.
        stop()
        player = MediaPlayer.create(AppManager.appContext, R.raw.avchat_ring)?.apply {
            isLooping = true
            start()
        }
    }

    fun stop() {
        player?.run {
            stop()
            release()
        }
        player = null
    }

    companion object {
        private val player = AVChatSoundPlayer()

        fun instance() = player
    }
}
