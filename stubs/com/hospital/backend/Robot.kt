// A plain stand-in for the server's customer-service robot: it answers in IM with the seeded answer whose question shares the most words with the one asked, else the seeded fallback.
package com.hospital.backend

import android.os.Handler
import android.os.Looper
import com.netease.nimlib.sdk.ImCloud
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage

class Robot(private val account: String, private val answers: List<Map<String, Any?>>, private val fallback: String) {
    private fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

    fun answer(question: String): String {
        val shared = answers.associateWith { (words(it["question"] as String) intersect words(question)).size }
        return shared.filter { it.value > 0 }.maxByOrNull { it.value }?.key?.get("answer") as String? ?: fallback
    }

    /** The patient's message goes to the robot's account and the answer comes back, on the main looper as the IM stand-in runs. */
    fun ask(patient: String, message: IMMessage, question: String) = Handler(Looper.getMainLooper()).post {
        ImCloud.get().send(patient, message)
        ImCloud.get().send(account, MessageBuilder.createTextMessage(patient, SessionTypeEnum.P2P, answer(question)))
    }
}
