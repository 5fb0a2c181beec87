// Stands in for the voice recorder library's VoiceRecorderView. The microphone is a device: holding the
// button "records" for as long as it is held, and letting go writes a silent WAV file of that length.
package com.ilike.voicerecorder.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.ilike.voicerecorder.utils.PathUtil
import java.io.File

class VoiceRecorderView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    interface EaseVoiceRecorderCallback {
        fun onVoiceRecordComplete(voiceFilePath: String, voiceTimeLength: Int)
    }

    /** Shows while the button is held; on release hands over the file and its whole seconds. */
    fun onPressToSpeakBtnTouch(v: View, event: MotionEvent, callback: EaseVoiceRecorderCallback): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> visibility = View.VISIBLE
            MotionEvent.ACTION_UP -> {
                visibility = View.GONE
                val seconds = ((event.eventTime - event.downTime) / 1000).toInt()
                val dir = PathUtil.getInstance().voicePath ?: context.cacheDir
                val file = File(dir, "voice${System.currentTimeMillis()}.wav")
                file.writeBytes(wav(seconds * RATE))
                callback.onVoiceRecordComplete(file.path, seconds)
            }
            MotionEvent.ACTION_CANCEL -> visibility = View.GONE
        }
        return true
    }

    private fun wav(samples: Int): ByteArray {
        val out = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + samples).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(RATE).putInt(RATE).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(samples)
        repeat(samples) { out.put(128.toByte()) }
        return out.array()
    }

    private companion object {
        const val RATE = 8000
    }
}
