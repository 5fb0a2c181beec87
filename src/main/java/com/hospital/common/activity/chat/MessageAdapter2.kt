/*
 * Turns a list of ChatMessage items into RecyclerView rows for a chat screen, picking a left or
 * right layout for text, audio and image messages by the message direction. getItemViewType
 * returns the layout resource id itself, so onCreateViewHolder inflates the view type directly and
 * onBindViewHolder switches on the same ids to fill each layout's views. Each bind sets the
 * timestamp, avatar and content, and hides the timestamp when the message comes within five
 * minutes of the previous one. Image and audio rows also get click handlers that open a photo
 * viewer or hand msg.content to a voice player.
 */
package com.hospital.common.activity.chat

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.hospital.common.R
import com.hospital.common.customview.VH
import com.hospital.common.util.ScreenUtils
import com.hospital.common.util.TimeUtils
import com.ilike.voicerecorder.widget.VoicePlayClickListener
import com.makeramen.roundedimageview.RoundedImageView
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.wanglu.photoviewerlibrary.PhotoViewer

/**
 * The list is kept by reference and read on every call rather than copied, so changes to its
 * contents reach the rows only after RecyclerView is notified.
 */
class MessageAdapter2(val activity: AppCompatActivity, private val listMessage: List<ChatMessage>) :
        RecyclerView.Adapter<VH>() {
    /**
     * Outgoing messages (MsgDirectionEnum.Out) use the right-hand layouts and every other
     * direction uses the left-hand ones; the returned layout id doubles as the view type.
     */
    override fun getItemViewType(position: Int): Int {
        val chatMessage = listMessage[position]
        return when (chatMessage.type) {
            MsgTypeEnum.text -> {
                if (chatMessage.direct == MsgDirectionEnum.Out) {
                    R.layout.item_msg_text_right
                } else {
                    R.layout.item_msg_text_left
                }
            }
            MsgTypeEnum.audio -> {
                if (chatMessage.direct == MsgDirectionEnum.Out) {
                    R.layout.item_msg_radio_right
                } else {
                    R.layout.item_msg_radio_left
                }
            }

            MsgTypeEnum.image -> {
                if (chatMessage.direct == MsgDirectionEnum.Out) {
                    R.layout.item_msg_image_right
                } else {
                    R.layout.item_msg_image_left
                }
            }
            else -> {
                // Message types other than text, audio and image map to 0, which matches no layout
                // branch in onBindViewHolder.
                0
            }
        }

    }

    /**
     * viewType is a layout resource id from getItemViewType, inflated without attaching so
     * RecyclerView can add the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(LayoutInflater.from(activity).inflate(viewType, parent, false))
    }

    override fun getItemCount(): Int {
        return listMessage.size
    }

    // 与上一条消息相隔不到 5 分钟时隐藏时间
    private fun isShowTime(position: Int): Int {
        // The first message has no predecessor, so its timestamp is always shown.
        if (position > 0) {
            val crtMessage = listMessage[position]
            val preMsg = listMessage[position - 1]
            // Times are in milliseconds: previous 1000000 and current 1299000 give a gap of 299000
            // < 300000, so the time is hidden, while 1300000 shows it; a negative gap also hides
            // it.
            if (crtMessage.time - preMsg.time < 5 * 60 * 1000) {
                return View.GONE
            }
        }
        return View.VISIBLE
    }

    override fun onBindViewHolder(vh: VH, position: Int) {
        // The type is recomputed from the same message, so it agrees with the layout chosen when
        // the row was created.
        val viewType = getItemViewType(position)
        val msg = listMessage[position]
        val v = vh.v
        when (viewType) {
            R.layout.item_msg_text_left -> {
                v.findViewById<TextView>(R.id.textLeftTime).text = TimeUtils.milliseconds2String(msg.time)
                // Visibility is set on every bind because a recycled row still carries the
                // previous message's state.
                v.findViewById<TextView>(R.id.textLeftTime).visibility = isShowTime(position)
                Glide.with(activity).load(msg.headImage).placeholder(R.drawable.ic_head_image_p_44).into(v.findViewById<RoundedImageView>(R.id.textLeftHeadImage))
                v.findViewById<TextView>(R.id.textLeft).text = msg.content
            }
            R.layout.item_msg_text_right -> {
                v.findViewById<TextView>(R.id.textRightTime).text = TimeUtils.milliseconds2String(msg.time)
                v.findViewById<TextView>(R.id.textRightTime).visibility = isShowTime(position)
                Glide.with(activity).load(msg.headImage).placeholder(R.drawable.ic_head_image_p_44).into(v.findViewById<RoundedImageView>(R.id.textRightHeadImage))
                v.findViewById<TextView>(R.id.textRight).text = msg.content
            }
            R.layout.item_msg_image_left -> {
                v.findViewById<TextView>(R.id.imageLeftTime).text = TimeUtils.milliseconds2String(msg.time)
                v.findViewById<TextView>(R.id.imageLeftTime).visibility = isShowTime(position)
                Glide.with(activity).load(msg.headImage).placeholder(R.drawable.ic_head_image_p_44).into(v.findViewById<RoundedImageView>(R.id.imageLeftHeadImage))
                // For image messages content holds the image source, loaded without the scale-type
                // transformation Glide would otherwise apply for this ImageView.
                Glide.with(activity).load(msg.content).dontTransform().into(v.findViewById<RoundedImageView>(R.id.imageLeft))
                // The listener is replaced on each bind and captures this row's msg, so a recycled
                // view opens the current message's image.
                v.findViewById<RoundedImageView>(R.id.imageLeft).setOnClickListener {
                    PhotoViewer.setClickSingleImg(msg.content, v.findViewById<RoundedImageView>(R.id.imageLeft))
                            .setShowImageViewInterface(object : PhotoViewer.ShowImageViewInterface {
                                override fun show(iv: ImageView, url: String) {
                                    // PhotoViewer calls back with each image to display, and this
                                    // loads the url fitted inside the viewer's ImageView.
                                    Glide.with(iv.context).load(url).fitCenter().into(iv)
                                }
                            }).start(activity)
                }
            }
            // Mirrors the left image branch using the right-hand view ids.
            R.layout.item_msg_image_right -> {
                v.findViewById<TextView>(R.id.imageRightTime).text = TimeUtils.milliseconds2String(msg.time)
                v.findViewById<TextView>(R.id.imageRightTime).visibility = isShowTime(position)
                Glide.with(activity).load(msg.headImage).placeholder(R.drawable.ic_head_image_p_44).into(v.findViewById<RoundedImageView>(R.id.imageRightHeadImage))
                Glide.with(activity).load(msg.content).dontTransform().into(v.findViewById<RoundedImageView>(R.id.imageRight))
                v.findViewById<RoundedImageView>(R.id.imageRight).setOnClickListener {
                    PhotoViewer.setClickSingleImg(msg.content, v.findViewById<RoundedImageView>(R.id.imageRight))
                            .setShowImageViewInterface(object : PhotoViewer.ShowImageViewInterface {
                                override fun show(iv: ImageView, url: String) {
                                    Glide.with(iv.context).load(url).fitCenter().into(iv)
                                }
                            }).start(activity)
                }
            }
            R.layout.item_msg_radio_left -> {
                Glide.with(activity).load(msg.headImage).placeholder(R.drawable.ic_head_image_p_44).into(v.findViewById<ImageView>(R.id.radioLeftHeadImage))
                // ext must hold an Int for audio messages, read as the duration in seconds; any
                // other type throws ClassCastException here.
                val length = msg.ext as Int
                //根据语音时长改变 radioLeft 的宽度
                v.findViewById<TextView>(R.id.radioLeft).layoutParams = v.findViewById<TextView>(R.id.radioLeft).layoutParams.apply {
                    val maxWidth = ScreenUtils.dip2px(activity, 200f)
                    // The bubble grows linearly up to 60 seconds and then stops: with 200dp =
                    // 400px and 20dp = 40px, 15s gives 40 + 15*400/60 = 140px and 90s gives 40 +
                    // min(600, 400) = 440px; integer division truncates.
                    width = ScreenUtils.dip2px(activity, 20f) + Math.min(length * maxWidth / 60, maxWidth)
                }
                v.findViewById<TextView>(R.id.radioLeft).text = "${length}s"
                //填充数据
                v.findViewById<TextView>(R.id.radioLeftTime).text = TimeUtils.milliseconds2String(msg.time)
                v.findViewById<TextView>(R.id.radioLeftTime).visibility = isShowTime(position)
                v.findViewById<LinearLayout>(R.id.playAudioLeft).setOnClickListener {
                    // A new listener is made on each click, bound to this row's animation icon and
                    // given msg.content as the voice URL.
                    val listener = VoicePlayClickListener(v.findViewById<ImageView>(R.id.radioAnimLeft), activity)
                    listener.setPlayingIconDrawableResoure(R.drawable.anim_audio_left)
                    v.findViewById<ImageView>(R.id.radioAnimLeft).setImageResource(R.drawable.anim_audio_left)
                    listener.setStopPlayIcon(R.drawable.ic_yuyin_black3)
                    listener.playUrlVoice(msg.content)
                }
            }
            // Same steps as the left audio branch, using the right-side ids, the right animation
            // and the white stop icon.
            R.layout.item_msg_radio_right -> {
                Glide.with(activity).load(msg.headImage).placeholder(R.drawable.ic_head_image_p_44).into(v.findViewById<RoundedImageView>(R.id.radioRightHeadImage))
                val length = msg.ext as Int
                v.findViewById<TextView>(R.id.radioRight).layoutParams = v.findViewById<TextView>(R.id.radioRight).layoutParams.apply {
                    val maxWidth = ScreenUtils.dip2px(activity, 200f)
                    width = ScreenUtils.dip2px(activity, 20f) + Math.min(length * maxWidth / 60, maxWidth)
                }
                v.findViewById<TextView>(R.id.radioRight).text = "${length}s"
                v.findViewById<TextView>(R.id.radioRightTime).text = TimeUtils.milliseconds2String(msg.time)
                v.findViewById<TextView>(R.id.radioRightTime).visibility = isShowTime(position)
                v.findViewById<LinearLayout>(R.id.playAudioRight).setOnClickListener {
                    val listener = VoicePlayClickListener(v.findViewById<ImageView>(R.id.radioAnimRight), activity)
                    listener.setPlayingIconDrawableResoure(R.drawable.anim_audio_right)
                    v.findViewById<ImageView>(R.id.radioAnimRight).setImageResource(R.drawable.anim_audio_right)
                    listener.setStopPlayIcon(R.drawable.ic_yuyin_white3)
                    listener.playUrlVoice(msg.content)
                }
            }
            else -> {

            }
        }


    }


}
