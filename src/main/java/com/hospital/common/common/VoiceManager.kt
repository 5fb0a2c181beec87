/*
 * Reads text aloud through one iFlytek cloud speech synthesizer shared by the whole app. init must
 * run first and set the voice, speed, volume, pitch and sample rate, because ss is lateinit and
 * speech or stop before init throws UninitializedPropertyAccessException.
 */
package com.hospital.common.common

import android.content.Context
import android.os.Bundle
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SynthesizerListener
import com.vise.log.ViseLog

object VoiceManager {
    /**
     * Assigned only in init; later calls use it without any check.
     */
    lateinit var ss: SpeechSynthesizer

    fun init(context: Context) {
        ss = SpeechSynthesizer.createSynthesizer(context, null)

        ss.setParameter("voice_name", "xiaoyan")
        ss.setParameter("speed", "50")//设置语速
        ss.setParameter("volume", "50")//设置音量
        ss.setParameter("pitch", "50")//设置语调
        ss.setParameter("sample_rate", "16000")//设置采样率
        ss.setParameter("engine_type", "cloud")//设置引擎
        ss.setParameter("aue", "wav")

    }

    fun speech(content: String) {
        // Stopping first makes a new call replace the current utterance instead of waiting behind
        // it.
        if (ss.isSpeaking) {
            ss.stopSpeaking()
        }
        ss.startSpeaking(content, object : SynthesizerListener {
            override fun onSpeakResumed() {

            }

            override fun onSpeakBegin() {

            }

            override fun onBufferProgress(p0: Int, p1: Int, p2: Int, p3: String?) {

            }

            override fun onSpeakPaused() {
            }

            override fun onSpeakProgress(p0: Int, p1: Int, p2: Int) {
            }

            override fun onEvent(p0: Int, p1: Int, p2: Int, p3: Bundle?) {
            }

            override fun onCompleted(p0: SpeechError?) {
                // When p0 is null, the log reads onCompletednull, because Kotlin turns null into
                // that text when joining strings.
                ViseLog.d("onCompleted" + p0?.message)
            }
        })
    }

    fun stop() {
        ss.stopSpeaking()
    }
}
