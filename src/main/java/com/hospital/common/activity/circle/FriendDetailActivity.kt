/*
 * Shows another user's profile and acts on the friendship, with the mode set by the launch extra
 * "type": 1 sends a friend request, 2 accepts a pending one, and 3 deletes an existing friend and
 * offers a message button. The profile is fetched asynchronously from the NIM UserService by
 * accid, and the views are filled in only when that call returns. Each friendship action finishes
 * the screen once its NIM call succeeds.
 */
package com.hospital.common.activity.circle

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.activity.chat.AVBaseActivity
import com.hospital.common.activity.chat.ChatData
import com.hospital.common.activity.chat.ContactChatActivity
import com.hospital.common.common.BaseActivity
import com.hospital.common.dialog.ConfirmDialog
import com.hospital.common.dialog.SelectAVChatDialog
import com.hospital.common.http.Api
import com.hospital.common.other.SimpleRequestCallback
import com.hospital.common.util.ToastUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.friend.FriendService
import com.netease.nimlib.sdk.friend.constant.VerifyType
import com.netease.nimlib.sdk.friend.model.AddFriendData
import com.netease.nimlib.sdk.msg.SystemMessageService
import com.netease.nimlib.sdk.msg.constant.SystemMessageStatus
import com.netease.nimlib.sdk.uinfo.UserService
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo
import com.vise.log.ViseLog
import kotlinx.android.synthetic.main.activity_friend_detail.*

class FriendDetailActivity : BaseActivity() {

    // Passed on as "doctorId" to the dynamic history screen; it is 0 when the extra is absent.
    private val id by lazy { intent.getIntExtra("id",0) }
    // Defaults to 1, so a launch without this extra behaves as the add-friend mode.
    private val type by lazy { intent.getIntExtra("type",1) }
    // Read as a nullable String; this NIM account is used by every fetch, friend call and chat
    // start below.
    private val accid by lazy { intent.getStringExtra("accid") }
    // Used only in mode 2, to mark the originating system message once the request is accepted.
    private val messageId by lazy { intent.getLongExtra("messageId",0L) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend_detail)
        toolbarBack.setOnClickListener { finish() }
        ImmersionBar.with(this).navigationBarColor(R.color.colorWhite)
            .keyboardEnable(true)
            .init()
        toolbarTitle.text = "详情"
        // Any type other than 1 to 3 leaves the button blank, and the click handler below then
        // does nothing because its when has no else branch.
        addFriend.text = when(type) {
            1->"添加好友"
            2->"确认添加"
            3->"删除好友"
            else->""
        }
        // Only mode 3 gets pink styling and the message entry; every other mode uses theme styling
        // with the divider and both chat buttons hidden.
        when(type) {
            3->{
                addFriend.setTextColor(resources.getColor(R.color.colorPink))
                addFriend.setBackgroundResource(R.drawable.bg_pink_stroke8)
                divider.visibility = View.VISIBLE
                sendMsg.visibility = View.VISIBLE
                avChat.visibility = View.GONE

                sendMsg.setOnClickListener {
                    ContactChatActivity.start(this@FriendDetailActivity,accid,1, arrayOf())
                }

                avChat.setOnClickListener {
                    // The dialog reports the chosen option; 1 and 2 each start the AV screen with
                    // a different first ChatData argument, and any other value is ignored.
                    SelectAVChatDialog(this@FriendDetailActivity){
                        when(it) {
                            1-> AVBaseActivity.start(this@FriendDetailActivity,ChatData(3,4,1,0,accid,1000000))
                            2-> AVBaseActivity.start(this@FriendDetailActivity,ChatData(2,4,1,0,accid,1000000))
                        }
                    }.show()
                }

            }

            else->{
                addFriend.setTextColor(resources.getColor(R.color.colorTheme))
                addFriend.setBackgroundResource(R.drawable.bg_theme_stroke8)
                divider.visibility = View.GONE
                sendMsg.visibility = View.GONE
                avChat.visibility = View.GONE
            }
        }

        NIMClient.getService(UserService::class.java).fetchUserInfo(listOf(accid))
            .setCallback(SimpleRequestCallback<List<NimUserInfo>>("获取用户资料") { param ->
                ViseLog.d(param)
                // An empty result leaves the layout's default views unchanged; otherwise only the
                // first entry is used, since one accid was requested.
                if(param.isEmpty())return@SimpleRequestCallback
                Glide.with(this@FriendDetailActivity).load(param[0].avatar).into(friendHeadImage)
                friendName.text = param[0].name
                friendContent.text = param[0].signature
                // The request section appears only in accept mode and only after the fetch
                // succeeds.
                friendRequestLayout.visibility = if(type == 2)View.VISIBLE else View.GONE
                friendName1.text = param[0].name
            })

        addFriend.setOnClickListener {
            when(type) {
                1->{
                    // The request is sent only from inside Api.getDoctorInfo's callback, so it
                    // waits for that call to finish.
                    Api.getDoctorInfo({
                        // VERIFY_REQUEST with an empty message asks the other user to confirm
                        // instead of adding them directly.
                        NIMClient.getService(FriendService::class.java)
                            .addFriend(AddFriendData(accid, VerifyType.VERIFY_REQUEST,""))
                            .setCallback(SimpleRequestCallback<Void>("发送好友请求") {
                                ToastUtil.showToast(this@FriendDetailActivity, "添加好友请求已发送")
                                finish()
                            })
                    })
                }
                2->{
                    // The system message is set to passed only in the success callback, so a
                    // failed accept leaves it pending.
                    NIMClient.getService(FriendService::class.java).ackAddFriendRequest(accid,true)
                        .setCallback(SimpleRequestCallback<Void>("添加好友") {
                            //提交处理结果
                            NIMClient.getService(SystemMessageService::class.java).setSystemMessageStatus(messageId,SystemMessageStatus.passed)
                            ToastUtil.showToast(this@FriendDetailActivity,"添加好友成功")
                            finish()
                        })
                }
                3->{
                    // ConfirmDialog reads its mode and text from the arguments bundle, so the
                    // bundle must be set before show.
                    val dialog = ConfirmDialog()
                    val bundle = Bundle()
                    bundle.putInt("type",100)
                    bundle.putString("content","您确定删除好友吗？")
                    dialog.arguments = bundle
                    // Only which == 1 deletes the friend; any other choice closes the dialog with
                    // no change.
                    dialog.withListener { which, _ ->
                        if(which==1) {
                            NIMClient.getService(FriendService::class.java).deleteFriend(accid)
                                .setCallback(SimpleRequestCallback<Void>("删除好友") {
                                    ToastUtil.showToast(this@FriendDetailActivity,"删除好友成功")
                                    finish()
                                })
                        }
                    }.show(supportFragmentManager,"ConfirmDialog")
                }
            }

        }


        // isMyFriend is true only in mode 3.
        goToCircle.setOnClickListener {
            startActivity(
                Intent(
                    this@FriendDetailActivity,
                    DynamicHistoryActivity::class.java
                ).putExtra("doctorId",id).putExtra("isMyFriend",type == 3)
            )
        }
    }

    override fun onDestroy() {
        // Releases the ImmersionBar state set up in onCreate before the activity is torn down.
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }
}
