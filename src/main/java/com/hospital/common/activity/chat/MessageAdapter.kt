/*
 * Renders a chat conversation as a RecyclerView list, with one row layout for each message kind
 * and side. getItemViewType maps a message's type and direction to a layout resource id.
 * onCreateViewHolder inflates that id directly as the view type, and onBindViewHolder switches on
 * the same id to fill the row. Every bind reads the shared listMessage by position and looks up
 * sender avatars in mapUserInfo, while isShowTime compares each message with the one before it to
 * decide whether its timestamp shows. Taps read text aloud, open images full screen, play audio,
 * or post a doctor-detail Msg on RxBus and close the activity.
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
import com.blankj.rxbus.RxBus
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hospital.common.R
import com.hospital.common.common.Msg
import com.hospital.common.common.VoiceManager
import com.hospital.common.customview.VH
import com.hospital.common.entry.DoctorDetail
import com.hospital.common.entry.TipMessageContent
import com.hospital.common.util.ScreenUtils
import com.hospital.common.util.TimeUtils
import com.ilike.voicerecorder.widget.VoicePlayClickListener
import com.makeramen.roundedimageview.RoundedImageView
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo
import com.wanglu.photoviewerlibrary.PhotoViewer
import kotlin.math.min

/**
 * mapUserInfo is keyed by account id and read with message.fromAccount; a missing entry hands
 * Glide a null model, so the avatar view keeps its placeholder rather than throwing.
 */
class MessageAdapter(
        val activity: AppCompatActivity,
        private val listMessage: List<IMMessage>,
        private val mapUserInfo: Map<String, NimUserInfo>
) : RecyclerView.Adapter<VH>() {
    /**
     * The result is a layout resource id that doubles as the view type, so onCreateViewHolder can
     * inflate it without a second lookup table and onBindViewHolder can branch on it.
     */
    override fun getItemViewType(position: Int): Int {
        val crtMessage = listMessage[position]
        return when (crtMessage.msgType) {
            MsgTypeEnum.text -> {
                // Out marks messages sent from this device and picks the right-aligned layout;
                // every other direction gets the left-aligned one.
                if (crtMessage.direct == MsgDirectionEnum.Out) {
                    R.layout.item_msg_text_right
                } else {
                    R.layout.item_msg_text_left
                }
            }
            MsgTypeEnum.image -> {
                if (crtMessage.direct == MsgDirectionEnum.Out) {
                    R.layout.item_msg_image_right
                } else {
                    R.layout.item_msg_image_left
                }
            }
            MsgTypeEnum.audio -> {
                if (crtMessage.direct == MsgDirectionEnum.Out) {
                    R.layout.item_msg_radio_right
                } else {
                    R.layout.item_msg_radio_left
                }
            }
            // Both directions pick the same doctor-intro layout, so a tip card is always drawn
            // left-aligned.
            MsgTypeEnum.tip -> {
                if (crtMessage.direct == MsgDirectionEnum.Out) {
                    R.layout.item_msg_doctor_intro_left
                } else {
                    R.layout.item_msg_doctor_intro_left
                }
            }
            else -> {
                0
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // viewType is always a layout id from getItemViewType; attachToRoot is false because
        // RecyclerView adds the row itself.
        return VH(LayoutInflater.from(activity).inflate(viewType, parent, false))
    }

    override fun getItemCount(): Int {
        return listMessage.size
    }

    override fun onBindViewHolder(vh: VH, position: Int) {
        // The branch taken below has to match the layout inflated for this holder, because the
        // view ids looked up in each branch exist only in that layout.
        val type = getItemViewType(position)
        val message = listMessage[position]
        vh.apply {
            when (type) {
                R.layout.item_msg_text_left -> {
                    v.findViewById<TextView>(R.id.textLeftTime).text = TimeUtils.milliseconds2String(message.time)
                    // Visibility comes from isShowTime, so neighbouring messages close together in
                    // time share one visible timestamp.
                    v.findViewById<TextView>(R.id.textLeftTime).visibility = isShowTime(position)
                    Glide.with(activity).load(mapUserInfo[message.fromAccount]?.avatar).placeholder(R.drawable.ic_head_image_p_44).into(v.findViewById<RoundedImageView>(R.id.textLeftHeadImage))
                    v.findViewById<TextView>(R.id.textLeft).text = message.content
                    // A tap hands the message text to VoiceManager.speech; the listener is
                    // replaced on every bind, so it always speaks the currently bound message.
                    v.findViewById<TextView>(R.id.textLeft).setOnClickListener {
                        VoiceManager.speech(message.content)
                    }
                }
                R.layout.item_msg_text_right -> {
                    v.findViewById<TextView>(R.id.textRightTime).text = TimeUtils.milliseconds2String(message.time)
                    v.findViewById<TextView>(R.id.textRightTime).visibility = isShowTime(position)
                    Glide.with(activity).load(mapUserInfo[message.fromAccount]?.avatar).placeholder(R.drawable.ic_head_image_p_44).into(v.findViewById<RoundedImageView>(R.id.textRightHeadImage))
                    v.findViewById<TextView>(R.id.textRight).text = message.content
                    v.findViewById<TextView>(R.id.textRight).setOnClickListener {
                        VoiceManager.speech(message.content)
                    }
                }
                R.layout.item_msg_image_left -> {
                    v.findViewById<TextView>(R.id.imageLeftTime).text = TimeUtils.milliseconds2String(message.time)
                    v.findViewById<TextView>(R.id.imageLeftTime).visibility = isShowTime(position)
                    Glide.with(activity).load(mapUserInfo[message.fromAccount]?.avatar).placeholder(R.drawable.ic_head_image_p_44).into(v.findViewById<RoundedImageView>(R.id.imageLeftHeadImage))
                    // Precondition: image messages carry an ImageAttachment; any other attachment
                    // type makes this cast throw.
                    val attachment = message.attachment as ImageAttachment
                    // dontTransform makes Glide load the picture without its own transformations,
                    // leaving scaling to the RoundedImageView.
                    Glide.with(activity).load(attachment.url).dontTransform().into(v.findViewById<RoundedImageView>(R.id.imageLeft))
                    v.findViewById<RoundedImageView>(R.id.imageLeft).setOnClickListener {
                        // The tapped view is passed as the source of the full-screen viewer, and
                        // the show callback loads the url into the viewer's ImageView with
                        // fitCenter so the whole picture fits.
                        PhotoViewer.setClickSingleImg(attachment.url, v.findViewById<RoundedImageView>(R.id.imageLeft))
                                .setShowImageViewInterface(object : PhotoViewer.ShowImageViewInterface {
                                    override fun show(iv: ImageView, url: String) {
                                        Glide.with(iv.context).load(url)
                                                .fitCenter().into(iv)
                                    }
                                })
                                .start(activity)
                    }
                }
                R.layout.item_msg_image_right -> {
                    v.findViewById<TextView>(R.id.imageRightTime).text = TimeUtils.milliseconds2String(message.time)
                    v.findViewById<TextView>(R.id.imageRightTime).visibility = isShowTime(position)
                    Glide.with(activity).load(mapUserInfo[message.fromAccount]?.avatar).placeholder(R.drawable.ic_head_image_p_44).into(v.findViewById<RoundedImageView>(R.id.imageRightHeadImage))
                    val attachment = message.attachment as ImageAttachment
                    Glide.with(activity).load(attachment.url).dontTransform().into(v.findViewById<RoundedImageView>(R.id.imageRight))
                    v.findViewById<RoundedImageView>(R.id.imageRight).setOnClickListener {

                        PhotoViewer.setClickSingleImg(attachment.url, v.findViewById<RoundedImageView>(R.id.imageRight))
                                .setShowImageViewInterface(object : PhotoViewer.ShowImageViewInterface {
                                    override fun show(iv: ImageView, url: String) {
                                        Glide.with(iv.context).load(url)
                                                .fitCenter().into(iv)
                                    }
                                })
                                .start(activity)
                    }
                }
                R.layout.item_msg_radio_left -> {
                    Glide.with(activity).load(mapUserInfo[message.fromAccount]?.avatar).placeholder(R.drawable.ic_head_image_p_44).into(v.findViewById<ImageView>(R.id.radioLeftHeadImage))
                    val audioAttachment = message.attachment as AudioAttachment
                    // Duration is in milliseconds and integer division truncates to whole seconds,
                    // so 4500 ms shows as 4s and anything under 1000 ms as 0s.
                    val seconds = audioAttachment.duration.toInt() / 1000
                    v.findViewById<TextView>(R.id.radioLeft).run {
                        val params = layoutParams
                        val maxWidth = ScreenUtils.dip2px(activity, 200f)
                        // The bubble grows linearly for the first 60 seconds and is then capped.
                        // At a density of 2, maxWidth is 400 px and the base is 40 px, so a 15 s
                        // clip gets 40 + 15*400/60 = 140 px and a 90 s clip gets 40 + 400 = 440
                        // px.
                        params.width = ScreenUtils.dip2px(activity, 20f) + min(seconds * maxWidth / 60, maxWidth)
                        layoutParams = params
                    }
                    v.findViewById<TextView>(R.id.radioLeft).text = "${seconds}s"
                    v.findViewById<TextView>(R.id.radioLeftTime).text = TimeUtils.milliseconds2String(message.time)
                    v.findViewById<TextView>(R.id.radioLeftTime).visibility = isShowTime(position)
                    v.findViewById<LinearLayout>(R.id.playAudioLeft).setOnClickListener {
                        // Each tap builds a new VoicePlayClickListener bound to this row's
                        // animation view, so no player state is kept between taps.
                        VoicePlayClickListener(v.findViewById<ImageView>(R.id.radioAnimLeft), activity).let {
                            it.setPlayingIconDrawableResoure(R.drawable.anim_audio_left)
                            // The animated drawable is put on the view before playback starts, so
                            // the view shows the animation resource while the clip plays.
                            v.findViewById<ImageView>(R.id.radioAnimLeft).setImageResource(R.drawable.anim_audio_left)
                            it.setStopPlayIcon(R.drawable.ic_yuyin_black3)
                            // A local file path is used when the attachment has one, and the
                            // remote url only when path is null.
                            it.playUrlVoice(audioAttachment.path ?: audioAttachment.url)
                        }
                    }
                }
                R.layout.item_msg_radio_right -> {
                    Glide.with(activity).load(mapUserInfo[message.fromAccount]?.avatar).placeholder(R.drawable.ic_head_image_p_44).into(v.findViewById<RoundedImageView>(R.id.radioRightHeadImage))
                    val audioAttachment = message.attachment as AudioAttachment
                    val seconds = audioAttachment.duration.toInt() / 1000
                    v.findViewById<TextView>(R.id.radioRight).run {
                        val params = layoutParams
                        val maxWidth = ScreenUtils.dip2px(activity, 200f)
                        // Same width rule as the left bubble: a 20 dp base plus up to 200 dp in
                        // proportion to seconds, capped at 60 seconds.
                        params.width = ScreenUtils.dip2px(activity, 20f) + min(seconds * maxWidth / 60, maxWidth)
                        layoutParams = params
                    }
                    v.findViewById<TextView>(R.id.radioRight).text = "${seconds}s"
                    v.findViewById<TextView>(R.id.radioRightTime).text = TimeUtils.milliseconds2String(message.time)
                    v.findViewById<TextView>(R.id.radioRightTime).visibility = isShowTime(position)
                    v.findViewById<LinearLayout>(R.id.playAudioRight).setOnClickListener {
                        VoicePlayClickListener(v.findViewById<ImageView>(R.id.radioAnimRight), activity).let {
                            it.setPlayingIconDrawableResoure(R.drawable.anim_audio_right)
                            v.findViewById<ImageView>(R.id.radioAnimRight).setImageResource(R.drawable.anim_audio_right)
                            // The stop icon is white on the right bubble and black on the left,
                            // matching each side's own animation drawable.
                            it.setStopPlayIcon(R.drawable.ic_yuyin_white3)
                            it.playUrlVoice(audioAttachment.path ?: audioAttachment.url)
                        }
                    }
                }
                R.layout.item_msg_doctor_intro_left -> {
                    // The tip's content is JSON for a TipMessageContent of DoctorDetail. The
                    // TypeToken keeps the generic argument at runtime, so data deserializes as
                    // DoctorDetail and its fields are read directly inside run.
                    Gson().fromJson<TipMessageContent<DoctorDetail>>(message.content, object : TypeToken<TipMessageContent<DoctorDetail>>() {}.type).data.run {
                        v.findViewById<TextView>(R.id.doctorName).text = name
                        v.findViewById<TextView>(R.id.doctorJob).text = job_title
                        // The hospital and department names are joined with two spaces into one
                        // line.
                        v.findViewById<TextView>(R.id.hospAndDeptName).text = "${belongs_to_hospital.name}  ${belongs_to_department.name}"
                        v.findViewById<TextView>(R.id.doctorGoodAt).text = good_at
                        v.findViewById<LinearLayout>(R.id.doctorIntroLeft).setOnClickListener {
                            // A tap posts the doctor's id as MSG_DOCTOR_DETAIL on the default
                            // RxBus and then finishes the chat activity, leaving the detail screen
                            // to whichever subscriber handles that Msg.
                            RxBus.getDefault().post(Msg(Msg.MSG_DOCTOR_DETAIL, id))
                            activity.finish()
                        }
                        // head_pic is the doctor shown in the card, which differs from the sender
                        // avatar loaded below from mapUserInfo.
                        Glide.with(activity).load(head_pic).placeholder(R.drawable.ic_head_image_p_44).into(v.findViewById<RoundedImageView>(R.id.doctorHeadImage))
                        v.findViewById<TextView>(R.id.doctorIntroLeftTime).text = TimeUtils.milliseconds2String(message.time)
                        v.findViewById<TextView>(R.id.doctorIntroLeftTime).visibility = isShowTime(position)
                        Glide.with(activity).load(mapUserInfo[message.fromAccount]?.avatar).placeholder(R.drawable.ic_head_image_p_44).into(v.findViewById<RoundedImageView>(R.id.doctorIntroLeftHeadImage))
                    }
                }
            }
        }
    }

    // The timestamp is hidden when the previous message is less than five minutes older.
    private fun isShowTime(position: Int): Int = if (position > 0) {
        val crtMessage = listMessage[position]
        val preMsg = listMessage[position - 1]
        // The threshold is 5*60*1000 = 300000 ms and it is strict. With the previous message at
        // 1000000 ms, a message at 1299999 ms is hidden and one at 1300000 ms is shown. A gap that
        // is negative because of out-of-order times also hides the timestamp.
        if (crtMessage.time - preMsg.time < 5 * 60 * 1000) {
            View.GONE
        } else {
            View.VISIBLE
        }
    } else {
        // Position 0 has no predecessor to compare with, so the first message always shows its
        // time.
        View.VISIBLE
    }
}
