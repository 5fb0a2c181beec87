/*
 * Shows the signed-in user's contact book and reuses the same list to pick people for a new group
 * chat, an invitation to a group, or removal from a group; `type` selects the mode. Friends,
 * groups and a "new friends" entry are loaded into separate source lists, and `updateContactList`
 * merges the ones for the current mode into `listContact`, which the adapter renders. `changeEdit`
 * must run with each mode change to swap the title and toolbar buttons. The confirm button gathers
 * checked rows, builds a combined avatar image, uploads it, then creates, extends, trims or
 * dismisses a team. NIM observers registered in `onCreate` and released in `onDestroy` keep groups
 * and friends current.
 */
package com.hospital.common.activity.circle

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.blankj.rxbus.RxBus
import com.bumptech.glide.Glide
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.activity.chat.ContactChatActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.LoginManager
import com.hospital.common.common.Msg
import com.hospital.common.customview.SideBar
import com.hospital.common.customview.VH
import com.hospital.common.dialog.AddContactDialog
import com.hospital.common.entry.Contact
import com.hospital.common.http.Api
import com.hospital.common.other.SimpleRequestCallback
import com.hospital.common.util.BitmapUtils
import com.hospital.common.util.PinYinUtils
import com.hospital.common.util.ToastUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.friend.FriendService
import com.netease.nimlib.sdk.friend.FriendServiceObserve
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.TeamServiceObserver
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum
import com.netease.nimlib.sdk.team.model.CreateTeamResult
import com.netease.nimlib.sdk.team.model.Team
import com.netease.nimlib.sdk.uinfo.UserService
import com.othershe.combinebitmap.CombineBitmap
import com.othershe.combinebitmap.layout.WechatLayoutManager
import com.othershe.combinebitmap.listener.OnProgressListener
import com.vise.log.ViseLog

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.activity_contact_list.*
import kotlinx.android.synthetic.main.item_contact.view.*
import kotlinx.android.synthetic.main.item_contact_label.view.*

import java.io.File

class ContactListActivity : BaseActivity() {

    /**
     * Holds the popup only while it is open; `onBackPressed` checks it so Back closes the popup
     * before anything else.
     */
    internal var addContactDialog: AddContactDialog? = null
    private var flag: Int = 0


    /**
     * The rows the adapter draws. Rebuilt by `updateContactList` from the source lists, so a row
     * is the same `Contact` object as in its source list. A check made here is therefore visible
     * through `listUser` too.
     */
    internal val listContact = mutableListOf<Contact>()
    /**
     * Friends plus one header row per initial, built by `updateFriend`.
     */
    private val listUser = mutableListOf<Contact>()
    private val listGroup = mutableListOf<Contact>()
    private val listNewUser = mutableListOf<Contact>()
    /**
     * Members of `teamId` other than the current user, filled only in mode 4.
     */
    private val listGroupMember = mutableListOf<Contact>()

    /**
     * 列表联系人 1=常用页面 2=发起聊天 3=邀请入群 4=群成员
     */
    internal var type = 1
    /**
     * Set only in modes 3 and 4. In mode 3 an empty value means a new group is created instead of
     * adding to an existing one.
     */
    internal var teamId = ""
    /**
     * Read lazily, so the extra is needed only in modes 3 and 4; there `toList` is called on the
     * array, so callers must supply it.
     */
    internal val account_list: List<String> by lazy {
        intent.getStringArrayExtra("account_list").toList()
    }

    /**
     * Views are bound by `setContentView` before any listener or title is set. `updateContactList`
     * runs before the adapter exists, so its notify is a no-op; the adapter reads the filled list
     * when attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_list)
        ImmersionBar.with(this)
            .navigationBarColor("#ffffff")
            .keyboardEnable(true)
            .init()
        toolbarBack.setOnClickListener { onBackPressed() }

        // The unread badge is drawn only on the "new friends" row in mode 1, so other modes skip
        // the redraw.
        RxBus.getDefault().subscribe(this, AndroidSchedulers.mainThread(), object : RxBus.Callback<Msg>() {
            override fun onEvent(msg: Msg?) {
                when (msg?.what) {
                    Msg.MSG_ADD_FRIEND_UNREAD_COUNT_CHANGE -> {
                        if (type == 1) {
                            recyclerView.adapter?.notifyDataSetChanged()
                        }
                    }
                }
            }
        })
        NIMClient.getService(FriendServiceObserve::class.java).observeFriendChangedNotify(friendChangedNotifyObserver, true)
        NIMClient.getService(TeamServiceObserver::class.java).observeTeamRemove(teamRemoveObserver, true)
        NIMClient.getService(TeamServiceObserver::class.java).observeTeamUpdate(teamUpdateObserver, true)

        // Defaults to the contact-book mode when no type is passed.
        type = intent.getIntExtra("type", 1)
        changeEdit()


        when (type) {
            1 -> {
                updateNewFriend()
                updateTeam()
                updateFriend()
            }
            2 -> {
                updateFriend()
            }
            // Friends already in the group stay listed but are disabled, so their checkbox cannot
            // be toggled.
            3 -> {
                teamId = intent.getStringExtra("teamId")
                updateFriend()
                for (contact in listUser) {
                    if (account_list.contains(contact.accid)) {
                        contact.isEnable = false
                    }
                }
            }
            4 -> {
                teamId = intent.getStringExtra("teamId")
                listGroupMember.clear()
                // Members get id 0 and weight 1, so they render as normal rows. They carry no
                // header rows, which is why the side bar is hidden in this mode.
                NIMClient.getService(UserService::class.java).getUserInfoList(account_list).forEach {
                    if (it.account != LoginManager.yx_account) {
                        listGroupMember.add(Contact(0, it.account, it.name, it.avatar, 1, PinYinUtils.getHeadChar(it.name)))
                    }
                }
            }
        }
        updateContactList()


        // Option 1 switches this same screen into group-start mode rather than opening a new one;
        // option 2 opens friend search. Either way the dialog reference is dropped.
        addContact.setOnClickListener {
            addContactDialog = AddContactDialog(this) {
                when (it) {
                    1 -> {
                        type = 2
                        changeEdit()
                        updateContactList()
                    }
                    2 -> {
                        startActivity(Intent(this, SearchFriendActivity::class.java))
                    }
                }
                addContactDialog = null
            }
            addContactDialog?.showAsDropDown(toolbarLayout)
        }

        searchContact.setOnClickListener {
            startActivity(Intent(this, SearchContactActivity::class.java))
        }
        // Only checked rows of the visible list count. In modes 3 and 4 that is the friend or
        // member rows the user toggled.
        insure.setOnClickListener {
            val selectAccount = mutableListOf<String>()
            for (contact in listContact) {
                if (contact.isChecked) {
                    selectAccount.add(contact.accid)
                }
            }
            if (selectAccount.isEmpty()) {
                ToastUtil.showToast(this, "请选择联系人")
                return@setOnClickListener
            }
            // `accounts` only decides whose avatars go into the group image. In mode 2 it is self
            // plus selected; in mode 3 it is the existing members plus the selected ones, with
            // self added for a new group. In mode 4 it is the members left after removal; for
            // example, [a,b,c,d] with b and c selected leaves [a,d].
            val accounts = mutableListOf<String>()
            when (type) {
                2 -> {
                    accounts.add(LoginManager.yx_account)
                    accounts.addAll(selectAccount)
                }
                3 -> {
                    if (teamId.isEmpty()) {
                        accounts.add(LoginManager.yx_account)
                        accounts.addAll(account_list)
                        accounts.addAll(selectAccount)
                    } else {
                        accounts.addAll(account_list)
                        accounts.addAll(selectAccount)
                    }
                }
                4 -> {
                    val remaining = account_list.toMutableList()
                    remaining.removeAll(selectAccount)
                    accounts.addAll(remaining)
                }
            }
            val images = mutableListOf<String>()
            AppManager.getUserInfoList(accounts) {
                it.values.forEach {
                    images.add(it.avatar)
                }
            }
            // Makes a 90-pixel collage in a grid layout with 2-pixel white gaps. Any avatar that
            // cannot be loaded shows the placeholder.
            val combineBitmap = CombineBitmap.init(this)
                .setLayoutManager(WechatLayoutManager())
                .setSize(90)
                .setGap(2)
                .setGapColor(Color.parseColor("#ffffff"))
                .setPlaceholder(R.drawable.ic_image_p_52)
            combineBitmap.setUrls(*images.toTypedArray()).setOnProgressListener(object : OnProgressListener {
                override fun onStart() {
                }

                // The collage is written as JPEG at quality 80 to one fixed cache path, replacing
                // the previous file, then uploaded. The returned URL becomes the team icon in
                // every branch below.
                override fun onComplete(bitmap: Bitmap?) {
                    val file = File(AppManager.appCacheDir + "/photo.jpg")
                    BitmapUtils.saveBitmapAsJPG(bitmap, file, 80)
                    Api.uploadFile(1, file, {
                        when (type) {
                            2 -> {
                                // Only the selected friends are passed as the new team's members.
                                createGroup(selectAccount, it.full_url)
                            }
                            3 -> {
                                // Without a team id, the existing accounts and the new picks
                                // together form a new group. With one, the picks are added and the
                                // screen closes once the add succeeds. The icon update runs
                                // alongside and is not awaited.
                                when {
                                    teamId.isEmpty() -> {
                                        val list = mutableListOf<String>()
                                        list.addAll(account_list)
                                        list.addAll(selectAccount)
                                        createGroup(list, it.full_url)
                                    }
                                    else -> {
                                        //拉人入群
                                        NIMClient.getService(TeamService::class.java).addMembers(teamId, selectAccount)
                                                .setCallback(SimpleRequestCallback("拉人入群", {
                                                    finish()
                                                }))
                                        NIMClient.getService(TeamService::class.java).updateTeam(teamId, TeamFieldEnum.ICON, it.full_url)
                                                .setCallback(SimpleRequestCallback<Void>("更新群资料", {}))
                                    }
                                }
                            }
                            4 -> {
                                // The list hides the current user, so selecting every shown member
                                // gives a count of `account_list.size - 1` when that user is in
                                // `account_list`. For example, 5 accounts with 4 selected
                                // dismisses the team. Anything fewer removes each pick separately,
                                // then the icon update closes the screen on success.
                                if (selectAccount.size == account_list.size - 1) {
                                    //删除全部成员
                                    NIMClient.getService(TeamService::class.java).dismissTeam(teamId)
                                            .setCallback(SimpleRequestCallback<Void>("解散群", {
                                                ViseLog.d("解散群成功")
                                                finish()
                                            }))
                                } else {
                                    //删除部分成员
                                    selectAccount.forEach {
                                        NIMClient.getService(TeamService::class.java).removeMember(teamId, it)
                                    }
                                    NIMClient.getService(TeamService::class.java).updateTeam(teamId, TeamFieldEnum.ICON, it.full_url)
                                            .setCallback(SimpleRequestCallback<Void>("更新群资料", {
                                                finish()
                                            }))
                                }
                            }
                        }
                    })
                }
            }).build()

        }
        // A touched letter shows the hint and jumps so the first row with that initial is at the
        // top. A result of -1 (no such row) leaves the scroll position alone.
        sideBar.setOnTouchingLetterChangedListener(object : SideBar.OnChooseLetterChangedListener {
            override fun onChooseLetter(s: String) {
                latterHint.text = s
                latterHint.visibility = View.VISIBLE
                val firstPositionByChar = getFirstPositionByChar(s[0])
                if (firstPositionByChar >= 0) {
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    layoutManager.scrollToPositionWithOffset(firstPositionByChar, 0)
                }
            }

            override fun onNoChooseLetter() {
                latterHint.visibility = View.GONE
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = ContactAdapter()
    }

    /**
     * Rebuilds `listUser` from scratch, so any checks on the old rows are lost. The id is the
     * integer after the first underscore of the account ("abc_12" gives 12), so every friend
     * account must have that shape or parsing throws.
     */
    private fun updateFriend() {
        val friendAccounts = NIMClient.getService(FriendService::class.java).friendAccounts
        listUser.clear()
        NIMClient.getService(UserService::class.java).getUserInfoList(friendAccounts)?.forEach { friend ->
            val id = friend.account.split("_")[1].toInt()
            listUser.add(Contact(id, friend.account, friend.name, friend.avatar, 1, PinYinUtils.getHeadChar(friend.name)))
        }
        // One header per distinct uppercase initial. The header has weight 0 and its letter as
        // content, so the adapter draws it as a label. Friends whose initial falls outside A–Z get
        // no header.
        val hashSet = hashSetOf<Char>()
        listUser.forEach {
            if ('A' <= it.firstLatter && it.firstLatter <= 'Z') {
                hashSet.add(it.firstLatter)
            }
        }
        for (it in hashSet) {
            listUser.add(Contact(0, "", it.toString(), "", 0, it))
        }
        // Sorted by `Contact`'s natural ordering, which decides where headers land among the
        // friends.
        listUser.sort()
    }

    /**
     * A blocking query. Only teams whose creator account starts with "doctor" are kept, each
     * marked '☆' so clicks, placeholders and the side bar treat it as a group.
     */
    private fun updateTeam() {
        listGroup.clear()
        NIMClient.getService(TeamService::class.java).queryTeamListBlock()?.filter {
            it.creator.startsWith("doctor")
        }?.forEach {
            listGroup.add(Contact(0, it.id, it.name, it.icon, 0, '☆'))
        }
    }

    /**
     * A single fixed row marked '↑'; the adapter uses that marker for its click target, badge and
     * placeholder.
     */
    private fun updateNewFriend() {
        listNewUser.clear()
        listNewUser.add(Contact(0, "", "新的朋友", R.drawable.ic_new_friend, 0, '↑'))
    }


    /**
     * Creates an open-join normal team named with a fixed title. Failure and exception are only
     * logged, leaving the screen and checks as they were.
     */
    internal fun createGroup(accounts: List<String>, icon: String) {
        NIMClient.getService(TeamService::class.java).createTeam(
                hashMapOf(
                        TeamFieldEnum.Name to "群聊",
                        TeamFieldEnum.ICON to icon,
                        TeamFieldEnum.Introduce to "",
                        TeamFieldEnum.VerifyType to VerifyTypeEnum.Free
                ), TeamTypeEnum.Normal, "", accounts
        ).setCallback(object : RequestCallback<CreateTeamResult> {
            override fun onSuccess(param: CreateTeamResult) {
                ViseLog.d("创建群组成功")
                ToastUtil.showToast(this@ContactListActivity, "创建群组成功")
                // A group started from the contacts view is added to the local list, its checks are
                // cleared, and the screen returns to type 1. The other modes close the screen.
                if (type == 2) {
                    listGroup.add(Contact(0, param.team.id, param.team.name, param.team.icon, 0, '☆'))
                    listUser.forEach { it.isChecked = false }
                    type = 1
                    changeEdit()
                    updateContactList()
                } else {
                    finish()
                }
            }

            override fun onFailed(code: Int) {
                ViseLog.d("创建群组失败:" + code)
            }

            override fun onException(exception: Throwable) {
                ViseLog.d("创建群组异常:" + exception.message)
            }

        })
    }

    /**
     * Mode 1 shows add and search; every other mode shows only the confirm button. The side bar is
     * hidden in mode 4 because member rows have no headers to jump to.
     */
    internal fun changeEdit() {
        toolbarTitle.text = when (type) {
            1 -> "通讯录"
            2 -> "发起群聊"
            3, 4 -> "选择联系人"
            else -> ""
        }
        if (type != 1) {
            addContact.visibility = View.GONE
            searchContact.visibility = View.GONE
            insure.visibility = View.VISIBLE
        } else {
            addContact.visibility = View.VISIBLE
            searchContact.visibility = View.VISIBLE
            insure.visibility = View.GONE
        }
        sideBar.visibility = if (type == 4) View.GONE else View.VISIBLE
    }

    /**
     * Mode 1 stacks the new-friends row, then groups, then friends, which is why '↑' and '☆' jump
     * to position 0. Any unknown type leaves the list empty.
     */
    internal fun updateContactList() {
        listContact.clear()
        when (type) {
            1 -> {
                listContact.addAll(listNewUser)
                listContact.addAll(listGroup)
                listContact.addAll(listUser)
            }
            2, 3 -> {
                listContact.addAll(listUser)
            }
            4 -> {
                listContact.addAll(listGroupMember)
            }
        }
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Order matters: an open popup is closed first. Any mode-2 screen, including one opened
     * directly with type 2, falls back to the contact book with checks cleared instead of closing.
     */
    override fun onBackPressed() {
        if (addContactDialog != null && addContactDialog!!.isShowing) {
            addContactDialog?.dismiss()
        } else if (type == 2) {
            type = 1
            for (contact in listUser) {
                contact.isChecked = false
            }
            changeEdit()
            updateContactList()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Each view type is a layout id, so `onCreateViewHolder` inflates the id it receives.
     */
    inner class ContactAdapter : RecyclerView.Adapter<VH>() {
        override fun getItemViewType(position: Int): Int {
            val contact = listContact[position]
            // A row is a label only if its initial is A–Z and its weight is 0. Friends (weight 1)
            // and groups ('☆') always use the contact layout.
            return if ('A' <= contact.firstLatter && contact.firstLatter <= 'Z' && contact.weight == 0) R.layout.item_contact_label else R.layout.item_contact
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(LayoutInflater.from(this@ContactListActivity).inflate(viewType, parent, false))

        override fun getItemCount() = listContact.size

        override fun onBindViewHolder(vh: VH, position: Int) {
            val contact = listContact[position]
            when (getItemViewType(position)) {
                R.layout.item_contact -> {
                    // Selection is shown with `isSelected`, and the click flips the model's
                    // `isChecked`, so the choice survives rebinding and scrolling.
                    vh.v.checkbox.visibility = if (type == 1) View.GONE else View.VISIBLE
                    vh.v.checkbox.isSelected = contact.isChecked
                    vh.v.checkbox.isEnabled = contact.isEnable
                    vh.v.checkbox.setOnClickListener {
                        contact.isChecked = !contact.isChecked
                        vh.v.checkbox.isSelected = contact.isChecked
                    }
                    // The badge is set or cleared on every bind, because recycled holders may
                    // carry an old count.
                    if (contact.firstLatter == '↑' && type == 1) {
                        val unReadAddFriendCount = AppManager.unReadAddFriendCount
                        vh.v.unReadCount.visibility = if (unReadAddFriendCount > 0) View.VISIBLE else View.GONE
                        vh.v.unReadCount.text = "" + unReadAddFriendCount
                    } else {
                        vh.v.unReadCount.visibility = View.GONE
                        vh.v.unReadCount.text = ""
                    }
                    // Rows open screens only in mode 1; in selection modes only the checkbox
                    // reacts. Group rows fetch the member list first and open the chat once it
                    // arrives.
                    vh.v.setOnClickListener {
                        if (type != 1) return@setOnClickListener
                        when (contact.firstLatter) {
                            '↑' -> {
                                startActivity(Intent(this@ContactListActivity, NewFriendActivity::class.java))
                            }
                            '☆' -> {
                                NIMClient.getService(TeamService::class.java).queryMemberList(contact.accid).setCallback(SimpleRequestCallback("获取群成员", {
                                    ContactChatActivity.start(this@ContactListActivity, contact.accid, 2, it.map { it.account }.toTypedArray())
                                }))
                            }
                            else -> {
                                if (contact.weight == 1) {
                                    startActivity(Intent(this@ContactListActivity, FriendDetailActivity::class.java).putExtra("type", 3).putExtra("id", contact.id).putExtra("accid", contact.accid))
                                }
                            }
                        }
                    }
                    vh.v.contactContent.text = contact.content
                    // The placeholder follows the row marker, so groups and the new-friends row
                    // get their own icons while the image loads.
                    Glide.with(this@ContactListActivity).load(contact.image).placeholder(when (contact.firstLatter) {
                        '↑' -> R.drawable.ic_new_friend
                        '☆' -> R.drawable.ic_qunliao_icon
                        else -> R.drawable.ic_image_p_52
                    }).into(vh.v.contactImage)
                }
                R.layout.item_contact_label -> {
                    vh.v.contactLabel.text = contact.content
                }
            }
        }
    }

    /**
     * Passing `false` removes the same observer instances registered in `onCreate`.
     */
    override fun onDestroy() {
        NIMClient.getService(FriendServiceObserve::class.java).observeFriendChangedNotify(friendChangedNotifyObserver, false)
        NIMClient.getService(TeamServiceObserver::class.java).observeTeamRemove(teamRemoveObserver, false)
        NIMClient.getService(TeamServiceObserver::class.java).observeTeamUpdate(teamUpdateObserver, false)
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }

    /**
     * '↑' and '☆' always map to the top. Any other letter is a linear scan returning the first row
     * with that initial, or -1. For example, with [↑, ☆, A-header, …], 'A' gives 2.
     */
    fun getFirstPositionByChar(sign: Char) = when (sign) {
        '↑', '☆' -> {
            0
        }
        else -> {
            var r = -1
            for (i in 0 until listContact.size) {
                val contact = listContact[i]
                if (sign == contact.firstLatter) {
                    r = i
                    break
                }
            }
            r
        }
    }

    /**
     * Refreshes only in mode 1, so a selection in progress in another mode is not wiped by
     * `updateFriend`.
     */
    private val friendChangedNotifyObserver = object : Observer<FriendChangedNotify> {
        override fun onEvent(notify: FriendChangedNotify) {
            if (type == 1) {
                updateFriend()
                updateContactList()
            }
        }
    }
    private val teamRemoveObserver = object : Observer<Team> {
        override fun onEvent(team: Team) {
            // The removed team is dropped from listGroup, so no rebuild brings it back, and from
            // listContact, where the search stops at the first match.
            listGroup.removeAll { it.accid == team.id }
            val it = listContact.iterator()
            while (it.hasNext()) {
                val contact = it.next()
                if (contact.accid == team.id) {
                    it.remove()
                    recyclerView.adapter?.notifyDataSetChanged()
                    break
                }
            }

        }
    }
    /**
     * Name and icon are changed on the shared row objects. In mode 1 those are also the
     * `listGroup` entries, so the change lasts through later rebuilds; in other modes no group
     * rows are shown, so nothing changes.
     */
    private val teamUpdateObserver = object : Observer<List<Team>> {
        override fun onEvent(teams: List<Team>) {
            for (team in teams) {
                for (group in listContact) {
                    if (group.accid == team.id) {
                        group.content = team.name
                        group.image = team.icon
                    }
                }
            }
            recyclerView.adapter?.notifyDataSetChanged()
        }

    }
}
