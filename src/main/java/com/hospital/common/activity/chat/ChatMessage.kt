/*
 * Holds one chat message, typed and directed by the NIM SDK's message type and direction enums.
 */
package com.hospital.common.activity.chat

import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum

class ChatMessage(val id: Int, val type: MsgTypeEnum, val direct: MsgDirectionEnum, val headImage: String, val time: Long, val content: String, val ext: Any?)
