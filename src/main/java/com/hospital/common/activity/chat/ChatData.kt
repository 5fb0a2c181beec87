/*
 * Serializable call parameters, so the whole set can travel as one Intent extra.
 */
package com.hospital.common.activity.chat

import java.io.Serializable

class ChatData(
    val chatType: Int,
    val moduleType: Int,
    val type: Int,
    val businessId: Int,
    val toAccId: String,
    val remainTime: Int,
) : Serializable
