/*
 * Shows the friend requests received through the NetEase IM SDK, in two groups: requests from the
 * last seven days and older ones. onCreate registers two SDK observers and then queries the stored
 * add-friend system messages. It writes a normalized status for each message back to the SDK and
 * fills listUnExpired and listExpired. Only after that does it register the four pageRecyclerView
 * sections and call initPage. The observers later change the same two lists in place and ask the
 * recycler to redraw, and onDestroy unregisters both observers.
 */
package com.hospital.common.activity.circle

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.common.BaseActivity
import com.hospital.common.other.SimpleRequestCallback
import com.makeramen.roundedimageview.RoundedImageView
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.friend.FriendService
import com.netease.nimlib.sdk.friend.FriendServiceObserve
import com.netease.nimlib.sdk.friend.model.AddFriendNotify
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify
import com.netease.nimlib.sdk.msg.SystemMessageObserver
import com.netease.nimlib.sdk.msg.SystemMessageService
import com.netease.nimlib.sdk.msg.constant.SystemMessageStatus
import com.netease.nimlib.sdk.msg.constant.SystemMessageType
import com.netease.nimlib.sdk.msg.model.SystemMessage
import kotlinx.android.synthetic.main.layout_page_common.*

class NewFriendActivity : BaseActivity() {
    // One request row. id is the number after the first underscore in the account, and msgId is
    // the system message id passed to the detail screen. state is a var because the friend-change
    // observer switches it to passed, and the row binding reads it to choose which controls to
    // show.
    data class AddFriend(val id: Int, val accid: String, var state: SystemMessageStatus, val msgId: Long)

    // Requests under seven days old, plus every request from an account that is already a friend,
    // whatever its age. Requests that arrive while the screen is open are inserted at index 0.
    private val listUnExpired = mutableListOf<AddFriend>()
    // Requests older than seven days, filled only by the initial query.
    private val listExpired = mutableListOf<AddFriend>()

    // Captured once when the activity is created, so every age check uses the same reference time
    // for as long as the screen stays open.
    private val currentTime = System.currentTimeMillis()

    private val friendChangedNotifyObserver = object : Observer<FriendChangedNotify> {
        /**
         * When friends are added or updated, each row in listUnExpired with a matching account
         * becomes passed, so its binding shows the added label instead of the detail button.
         */
        override fun onEvent(notify: FriendChangedNotify) {
            notify.addedOrUpdatedFriends?.let {
                if (it.isNotEmpty()) {
                    it.forEach { friend ->
                        listUnExpired.forEach {
                            if (friend.account == it.accid) {
                                it.state = SystemMessageStatus.passed
                            }
                        }
                    }
                    // Redraws once, after all matching rows have been updated.
                    pageRecyclerView.notifyDataSetChanged()
                }
            }
        }
    }
    private val systemMessageObserver = object : Observer<SystemMessage> {
        // Handles an add-friend request that arrives while this screen is open. If the sender is
        // already a friend, it adds nothing.
        override fun onEvent(message: SystemMessage?) {
            message?.let { message ->
                if (message.type == SystemMessageType.AddFriend && message.attachObject != null) {
                    val notify = message.attachObject as AddFriendNotify
                    if (notify.event == AddFriendNotify.Event.RECV_ADD_FRIEND_VERIFY_REQUEST) {
                        if (NIMClient.getService(FriendService::class.java).isMyFriend(notify.account)) return
                        //增加之前先移除之前列表中的事件
                        val newList = mutableListOf<AddFriend>()
                        newList.addAll(listUnExpired)
                        newList.addAll(listExpired)
                        newList.forEach {
                            if (it.accid == notify.account) {
                                listUnExpired.remove(it)
                                listExpired.remove(it)
                            }
                        }
                        // Requires the account to contain an underscore followed by an integer,
                        // for example "abc_42" gives 42. Any other form throws here.
                        val uid = notify.account.split("_")[1].toInt()
                        // The new request replaces any earlier row for the same account and starts
                        // as ignored, which the binding shows as actionable with a detail button.
                        listUnExpired.add(
                            0, AddFriend(
                                uid,
                                notify.account,
                                SystemMessageStatus.ignored,
                                message.messageId
                            )
                        )
                        pageRecyclerView.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_page_common)

        toolbarBack.setOnClickListener {
            finish()
        }
        ImmersionBar.with(this)
            .navigationBarColor(R.color.colorWhite)
            .keyboardEnable(true)
            .init()
        toolbarTitle.text = "新的朋友"

        //监听系统消息以及好友变化
        NIMClient.getService(SystemMessageObserver::class.java).observeReceiveSystemMsg(systemMessageObserver, true)
        NIMClient.getService(FriendServiceObserve::class.java).observeFriendChangedNotify(friendChangedNotifyObserver, true)

        AppManager.readAddFriendSystemMsg()
        // Reads up to 99999 add-friend system messages, starting at offset 0, in the order the SDK
        // returns them. The callback runs the rest of the page setup.
        NIMClient.getService(SystemMessageService::class.java).querySystemMessageByType(
            listOf(SystemMessageType.AddFriend),
            0,
            99999
        ).setCallback(SimpleRequestCallback("获取添加好友系统消息") {
            // Accounts that already have a row. Only the first message per account in the returned
            // order produces a row.
            val set = hashSetOf<String>()
            it.forEach {
                // Unlike the live observer, this cast does not check whether the attachment is
                // null.
                val notify = it.attachObject as AddFriendNotify
                if (notify.event == AddFriendNotify.Event.RECV_ADD_FRIEND_VERIFY_REQUEST) {
                    // return@forEach skips only this message and continues with the next one.
                    if (set.contains(notify.account)) return@forEach
                    val uid = notify.account.split("_")[1].toInt()
                    //如果已经是好友则恢复状态
                    if (NIMClient.getService(FriendService::class.java).isMyFriend(notify.account)) {
                        // Already friends: saves passed in the SDK and lists the request as
                        // unexpired, whatever its age.
                        NIMClient.getService(SystemMessageService::class.java)
                            .setSystemMessageStatus(it.messageId, SystemMessageStatus.passed)
                        listUnExpired.add(
                            AddFriend(
                                uid,
                                notify.account,
                                SystemMessageStatus.passed,
                                it.messageId
                            )
                        )
                    } else if (it.status == SystemMessageStatus.init) { //如果未处理
                        //是否过期
                        val expired = hasExpired(it.time)
                        // An unhandled message that is seen here for the first time gets expired
                        // or ignored saved. On later visits it therefore takes the last branch
                        // below.
                        if (expired) {
                            //写入列表
                            NIMClient.getService(SystemMessageService::class.java)
                                .setSystemMessageStatus(it.messageId, SystemMessageStatus.expired)
                            listExpired.add(
                                AddFriend(
                                    uid,
                                    notify.account,
                                    SystemMessageStatus.expired,
                                    it.messageId
                                )
                            )
                        } else {
                            // Recent unhandled requests are stored as ignored, the status the
                            // binding treats as pending and actionable.
                            NIMClient.getService(SystemMessageService::class.java)
                                .setSystemMessageStatus(it.messageId, SystemMessageStatus.ignored)
                            //写入列表
                            listUnExpired.add(
                                AddFriend(
                                    uid,
                                    notify.account,
                                    SystemMessageStatus.ignored,
                                    it.messageId
                                )
                            )
                        }
                    } else { //以前的请求
                        //是否过期
                        val expired = hasExpired(it.time)
                        // For a message that was already handled, only an old ignored status is
                        // changed to expired, both in the SDK and on the local message. Any other
                        // status is kept as it is.
                        if (expired) {
                            //写入列表
                            if (it.status == SystemMessageStatus.ignored) {
                                NIMClient.getService(SystemMessageService::class.java)
                                    .setSystemMessageStatus(it.messageId, SystemMessageStatus.expired)
                                it.status = SystemMessageStatus.expired
                            }
                            // The row takes the message's status, which at this point may have
                            // just been changed to expired.
                            listExpired.add(AddFriend(uid, notify.account, it.status, it.messageId))
                        } else {
                            //写入列表
                            listUnExpired.add(AddFriend(uid, notify.account, it.status, it.messageId))
                        }
                    }
                    // The account is marked only after a row has been added for it.
                    set.add(notify.account)
                }
            }
            //无申请
            pageRecyclerView.addItem("item_no_data", R.layout.item_no_data, {
                // The empty-state row counts 1 only while both lists are empty. The count is a
                // lambda that reads the lists.
                if (listUnExpired.isEmpty() && listExpired.isEmpty()) 1 else 0
            }, 1, { view, index, _ ->
                view.findViewById<TextView>(R.id.noData).text = "暂无好友请求"
            })
            //未过期请求数量
            pageRecyclerView.addItem(
                "item_new_friend1",
                R.layout.item_new_friend,
                { listUnExpired.size },
                1,
                { view, index, _ ->
                    updateNewFriendItem(listUnExpired[index], view)
                })
            //分隔线
            pageRecyclerView.addItem("item_contact_label", R.layout.item_contact_label, 1, { view, index, _ ->
                view.findViewById<TextView>(R.id.contactLabel).text = "一周前"
                // The "one week ago" label section always counts 1, but its label and divider are
                // hidden when there are no old requests.
                view.findViewById<TextView>(R.id.contactLabel).visibility = if (listExpired.isEmpty()) View.GONE else View.VISIBLE
                view.findViewById<View>(R.id.divider).visibility = if (listExpired.isEmpty()) View.GONE else View.VISIBLE
            })
            //一周前请求数量
            pageRecyclerView.addItem(
                "item_new_friend2",
                R.layout.item_new_friend,
                { listExpired.size },
                1,
                { view, index, _ ->
                    updateNewFriendItem(listExpired[index], view)
                })

            // Called last, after the four sections are registered and inside the query callback,
            // so the page is set up only once the lists are filled.
            pageRecyclerView.initPage()
        })
    }

    // Binds one request row: the async profile data, the detail click and the state-dependent
    // controls.
    private fun updateNewFriendItem(addFriend: AddFriend, view: View) {
        // The avatar and name are filled in asynchronously. If the account is missing from the
        // returned map, the safe calls give null for both.
        AppManager.getUserInfoList(listOf(addFriend.accid)) {
            Glide.with(this).load(it[addFriend.accid]?.avatar).placeholder(R.drawable.ic_image_p_52).into(view.findViewById<RoundedImageView>(R.id.friendImage))
            view.findViewById<TextView>(R.id.friendName).text = it[addFriend.accid]?.name
        }
        view.findViewById<TextView>(R.id.msgContent).text = "请求添加你为好友"
        // Opens the detail screen with type 2 and this row's id, account and message id. Each bind
        // replaces the previous listener on the reused view.
        view.findViewById<TextView>(R.id.lookDetail).setOnClickListener {
            startActivity(Intent(this, FriendDetailActivity::class.java).apply {
                putExtra("type", 2)
                putExtra("id", addFriend.id)
                putExtra("accid", addFriend.accid)
                putExtra("messageId", addFriend.msgId)
            })
        }

        // ignored shows the detail button. expired, passed and every other status, such as init,
        // hide the button and show a text label instead.
        when (addFriend.state) {
            SystemMessageStatus.ignored -> {
                view.findViewById<TextView>(R.id.lookDetail).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.msgState).visibility = View.GONE
            }
            SystemMessageStatus.expired -> {
                view.findViewById<TextView>(R.id.lookDetail).visibility = View.GONE
                view.findViewById<TextView>(R.id.msgState).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.msgState).text = "已过期"
            }
            SystemMessageStatus.passed -> {
                view.findViewById<TextView>(R.id.lookDetail).visibility = View.GONE
                view.findViewById<TextView>(R.id.msgState).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.msgState).text = "已添加"
            }
            else -> {
                view.findViewById<TextView>(R.id.lookDetail).visibility = View.GONE
                view.findViewById<TextView>(R.id.msgState).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.msgState).text = "未处理"
            }
        }
    }

    private fun hasExpired(time: Long):Boolean{
        // 604800000 ms is 7 × 24 × 3600 × 1000. A request 8 days old gives 691200000, which is
        // greater, so it counts as expired. One exactly 7 days old does not, because the
        // comparison is strict.
        return currentTime - time > 604800000 //7天
    }

    // Passes false to undo the registrations made with true in onCreate. After that, SDK events no
    // longer change this activity's lists or recycler.
    override fun onDestroy() {
        NIMClient.getService(FriendServiceObserve::class.java).observeFriendChangedNotify(friendChangedNotifyObserver, false)
        NIMClient.getService(SystemMessageObserver::class.java).observeReceiveSystemMsg(systemMessageObserver, false)
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }
}
