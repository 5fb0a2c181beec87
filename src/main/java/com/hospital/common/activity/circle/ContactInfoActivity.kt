/*
 * Shows the info screen for a one-to-one or team chat: a grid of member avatars with add and
 * remove tiles, then option rows for the team name and for clearing history. The target account,
 * the session type and the member accounts arrive as intent extras and are read lazily. onCreate
 * registers four NIM team observers that keep account_list, listUserInfo and the title in step
 * with server events, and onDestroy unregisters the same objects. updateUserInfoList rebuilds the
 * avatar list from AppManager data, and option clicks dispatch on OptionInfo.id, broadcasting
 * mute, tag and clear changes over RxBus.
 */
package com.hospital.common.activity.circle

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.bumptech.glide.Glide
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.activity.EditActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.LoginManager
import com.hospital.common.common.Msg
import com.hospital.common.customview.PageRecyclerView
import com.hospital.common.dialog.ConfirmDialog
import com.hospital.common.entry.MuteNotify
import com.hospital.common.entry.TagNotify
import com.hospital.common.util.SPUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.friend.FriendService
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.TeamServiceObserver
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum
import com.netease.nimlib.sdk.team.model.Team
import com.netease.nimlib.sdk.team.model.TeamMember

/**
 * 群聊信息列表
 * to_accid：P2P 时为对方账号，群聊时为群聊ID；account_list：所有成员账号；session_type：聊天类型
 */
class ContactInfoActivity : BaseActivity() {

    companion object {
        /**
         * Only a sessionType of 1 is read as P2P; any other value, including a missing extra, is
         * treated as a team chat when the lazy session_type is read.
         */
        fun start(activity: Activity, to_accid: String, sessionType: Int, account_list: Array<String>) {
            val intent = Intent(activity, ContactInfoActivity::class.java)
            intent.putExtra("to_accid", to_accid)
            intent.putExtra("session_type", sessionType)
            intent.putExtra("account_list", account_list)
            activity.startActivity(intent)
        }
    }

    //  by lazy 延迟初始化
    private val to_accid by lazy { intent.getStringExtra("to_accid") }          //获取账号
    private val session_type by lazy {
        // For example, an intent without "session_type" reads the default 0, so the screen behaves
        // as a team chat.
        if (intent.getIntExtra("session_type", 0) == 1) SessionTypeEnum.P2P else SessionTypeEnum.Team
    }    //获取聊天类型
    /**
     * Copied into a MutableList so the team observers can add and remove accounts in place; the
     * property itself is a val, so it is edited and never reassigned.
     */
    internal val account_list: MutableList<String>  by lazy { intent.getStringArrayExtra("account_list").toMutableList() }     //存放所有账号

    //用来存放用户的信息 头像(图片，name) 创建群按钮   删除群用户按钮
    internal val listUserInfo: MutableList<UserInfo> = ArrayList()

    // 群聊名称  清空聊天记录
    internal val listOptionInfo: MutableList<OptionInfo> = ArrayList()


    /**
     * type 1 is a member avatar, 2 is the add tile and 3 is the remove tile. imageRes is Any
     * because it holds either the user's avatar value or a drawable resource id, and Glide loads
     * both.
     */
    data class UserInfo(val imageRes: Any, val text: String, val accid: String, val type: Int)
    /**
     * id picks the click action (1 name, 2 mute, 3 tag, 4 clear history). type 1 shows the
     * right-arrow drawable and any other type shows the switch drawable. textSelection and
     * isChecked are var because observers and clicks change them in place.
     */
    data class OptionInfo(val id: Int, val text: String, var textSelection: String, var isChecked: Boolean, val type: Int)


    /**
     *
     * 群成员被删除
     * */
    private val memberRemoveObserver = object : Observer<List<TeamMember>> {
        override fun onEvent(list: List<TeamMember>?) {
            // The batch is assumed to belong to one team, so the first member's tid decides
            // whether it concerns this screen.
            if (list.isNullOrEmpty()) return

            //只处理当前群聊
            if (list[0].tid != to_accid) return

            val accounts = list.map { it.account }
            //删除群成员

            //从集合中删除被删除的群成员的账号和用户信息
            account_list.removeAll(accounts)
            // The explicit iterator lets entries be removed during the loop without a
            // ConcurrentModificationException. The add and remove tiles carry an empty accid, so
            // they stay unless an empty account is in the batch.
            listUserInfo.iterator().apply {
                while (hasNext()) {
                    if (accounts.contains(next().accid))
                        remove()
                }
            }
            // Only redraws the grid from the already pruned listUserInfo; no user data is fetched
            // again.
            findViewById<PageRecyclerView>(R.id.pageRecyclerView).notifyDataSetChanged()
        }
    }

    /**
     * 群成员更新
     * */
    private val memberUpdateObserver = object : Observer<List<TeamMember>> {
        override fun onEvent(list: List<TeamMember>?) {
            if (list.isNullOrEmpty()) return

            if (list[0].tid != to_accid) return

            //新加入的信息
            val accounts = list.map { it.account }
            // A LinkedHashSet merges the lists, keeping the existing order and dropping repeats:
            // [a, b] plus [b, c] gives [a, b, c].
            val set = LinkedHashSet<String>()

            //加入原有集合  and 加入新加入成员信息
            set.addAll(account_list)     //原有array
            set.addAll(accounts)

            // The same list object is cleared and refilled, so later code that reads account_list
            // sees the merged members.
            account_list.clear()
            account_list.addAll(set)

            //更新用户信息集合
            updateUserInfoList()
        }
    }

    /**
     * 群解散
     * */
    private val teamRemoveObserver = object : Observer<Team> {
        override fun onEvent(team: Team) {
            // The session type is checked too, so a P2P peer account equal to a team id does not
            // close the screen.
            if ((team.id == to_accid && session_type == SessionTypeEnum.Team)) {
                finish()
            }
        }
    }

    /**
     * 群更新显示新的群名称
     * */
    private val teamUpdateObserver = object : Observer<List<Team>> {
        override fun onEvent(list: List<Team>?) {
            for (team in list!!) {
                if (team.id == to_accid && session_type == SessionTypeEnum.Team) {
                    findViewById<TextView>(R.id.toolbarTitle).text = team.name
                    // Index 0 is the team-name row, because for team sessions it is the first
                    // option added in onCreate.
                    listOptionInfo[0].textSelection = team.name
                    findViewById<PageRecyclerView>(R.id.pageRecyclerView).notifyDataSetChanged()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_page_common)
        findViewById<TextView>(R.id.toolbarBack).setOnClickListener { finish() }
        ImmersionBar.with(this)
                .navigationBarColor(R.color.colorWhite)
                .keyboardEnable(true)
                .init()

        // Passing true registers; onDestroy passes false with these same observer objects to
        // unregister them.
        NIMClient.getService(TeamServiceObserver::class.java).observeMemberRemove(memberRemoveObserver, true)
        NIMClient.getService(TeamServiceObserver::class.java).observeMemberUpdate(memberUpdateObserver, true)
        NIMClient.getService(TeamServiceObserver::class.java).observeTeamRemove(teamRemoveObserver, true)
        NIMClient.getService(TeamServiceObserver::class.java).observeTeamUpdate(teamUpdateObserver, true)

        //グループ情報にあるグループの他のメンバーリスト
        findViewById<PageRecyclerView>(R.id.pageRecyclerView)
                .addItem("image_text", R.layout.item_image_text, { listUserInfo.size }, 5) { v, i, _ ->
                    val info = listUserInfo[i]
                    Glide.with(this).load(info.imageRes).centerCrop().placeholder(R.drawable.ic_head_image_p_44).into(v.findViewById<RoundedImageView>(R.id.image))
                    v.findViewById<TextView>(R.id.text).text = info.text

                    //群用户列表item点击事件
                    v.setOnClickListener {
                        // Type 1 member tiles have no click action; only the add and remove tiles
                        // respond.
                        when (info.type) {
                            //点击创建按钮事件
                            2 -> {
                                val intent = Intent(this, ContactListActivity::class.java)   //创建群聊
                                intent.putExtra("type", 3)
                                // In P2P an empty teamId is sent and the peer is the only listed
                                // account; in a team the team id and every current member are
                                // sent.
                                intent.putExtra("teamId", if (session_type == SessionTypeEnum.P2P) "" else to_accid)
                                intent.putExtra("account_list", if (session_type == SessionTypeEnum.P2P) arrayOf(to_accid) else account_list.toTypedArray())
                                startActivity(intent)
                            }

                            //点击删除按钮事件
                            3 -> if (session_type == SessionTypeEnum.Team) {
                                val intent = Intent(this, ContactListActivity::class.java)   //删除群成员
                                intent.putExtra("type", 4)
                                intent.putExtra("teamId", to_accid)
                                intent.putExtra("account_list", account_list.toTypedArray())
                                startActivity(intent)
                            }
                        }
                    }
                }

        findViewById<PageRecyclerView>(R.id.pageRecyclerView).addItem("divider", R.layout.item_divider1) //加分割线

        // The team-name row must be added before the clear row so that listOptionInfo[0] refers to
        // it in the observers and in updateUserInfoList.
        if (session_type == SessionTypeEnum.Team) {                                                       // 如果群聊的话
            listOptionInfo.add(OptionInfo(1, "群聊名称", "", false, 1))                                  //加载group_name
        }
        //列表数據
        listOptionInfo.add(OptionInfo(4, "清空聊天记录", "", false, 1))        //加载清空聊天记录

        //群聊名称和清空聊天记录选项列表
        findViewById<PageRecyclerView>(R.id.pageRecyclerView)
                .addItem("option_bar", R.layout.item_option_bar, { listOptionInfo.size }, 1) { v, i, _ ->
                    val info = listOptionInfo[i]

                    //标题
                    v.findViewById<TextView>(R.id.optionBarName).text = info.text

                    // textSelection holds the team name for row 1 and stays empty for the
                    // clear-history row.
                    v.findViewById<TextView>(R.id.optionBarSelectionName).text = info.textSelection

                    v.findViewById<TextView>(R.id.optionBarSelectionName).isSelected = info.isChecked

                    //4. 设置组件上、下、左、右方位的图片 setCompoundDrawablesRelativeWithIntrinsicBounds(start,top, end, bottom）
                    v.findViewById<TextView>(R.id.optionBarSelectionName).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                            if (info.type == 1) R.drawable.ic_gengduo_right else R.drawable.s_ic_switch_button, 0)

                    //群聊点击列表item后   点击 group_name   点击 clearmessage
                    v.setOnClickListener {
                        when (info.id) {
                            // 编辑  群聊名称
                            1 -> {
                                val intent = Intent(this, EditActivity::class.java)
                                intent.putExtra("teamId", to_accid)
                                startActivity(intent)
                            }
                            // 置群聊消息免打扰
                            2 -> {
                                for (info2 in listOptionInfo) {
                                    if (info2.id == 2) {
                                        // The flag is toggled first, then passed negated, so
                                        // checked means muted: false becomes true,
                                        // setMessageNotify gets false and muteTeam gets Mute.
                                        info2.isChecked = !info2.isChecked
                                        if (session_type == SessionTypeEnum.P2P) {
                                            NIMClient.getService(FriendService::class.java).setMessageNotify(to_accid, !info2.isChecked)  //P2P设置消息免提示
                                        } else {
                                            NIMClient.getService(TeamService::class.java).muteTeam(to_accid, if (!info2.isChecked) TeamMessageNotifyTypeEnum.All else TeamMessageNotifyTypeEnum.Mute)  //点击item置群（消息提醒 or 消息免提示）
                                        }
                                        // Listeners elsewhere get the new mute state for this
                                        // account through RxBus.
                                        RxBus.getDefault().post(Msg(Msg.MSG_CONTACT_MUTE_CHANGE, MuteNotify(to_accid, info2.isChecked)))
                                    }
                                }

                                findViewById<PageRecyclerView>(R.id.pageRecyclerView).adapter?.notifyDataSetChanged()
                            }
                            //置群聊标签
                            3 -> {
                                for (info2 in listOptionInfo) {
                                    if (info2.id == 3) {
                                        info2.isChecked = !info2.isChecked
                                        // The key joins the logged-in account and the target id,
                                        // so each user keeps a separate tag flag per conversation.
                                        // TagNotify carries -1 when tagged and 0 when untagged.
                                        SPUtils.putBase(this, LoginManager.yx_account + to_accid, info2.isChecked)    //将状态保存到本地
                                        RxBus.getDefault().post(Msg(Msg.MSG_CONTACT_TAG_CHANGE, TagNotify(to_accid, if (info2.isChecked) -1L else 0L)))
                                    }
                                }

                                findViewById<PageRecyclerView>(R.id.pageRecyclerView).adapter?.notifyDataSetChanged()
                            }
                            //点击清空聊天记录后  跳出提示框 点击‘是’后清空该群聊（个群）的消息
                            4 -> {
                                val dialog = ConfirmDialog()
                                val bundle = Bundle()
                                // The ConfirmDialog is set up through its arguments Bundle, with
                                // type 100 and the prompt text.
                                bundle.putInt("type", 100)
                                bundle.putString("content", "您确定清空历史记录吗？")
                                dialog.arguments = bundle

                                dialog.withListener { which, _ ->
                                    if (which == 1) {
                                        // The clear time goes under the key account + target +
                                        // "toTime", so that messages shown before it are no longer
                                        // displayed.
                                        SPUtils.putBase(this, LoginManager.yx_account + to_accid + "toTime", System.currentTimeMillis()) //保存现在的时间到本地，显示的部分消息就不显示了
                                        // clearChattingHistory uses the same session type as the
                                        // screen, so it works for both P2P and team chats.
                                        NIMClient.getService(MsgService::class.java).clearChattingHistory(to_accid, session_type) //清空所有的消息（P2P 和 群聊）
                                        RxBus.getDefault().post(Msg(Msg.MSG_CLEAR_MSG_HISTORY))
                                    }
                                }.show(supportFragmentManager, "ConfirmDialog")
                            }
                        }
                    }
                }

        // The order of the addItem calls fixes the section order (avatar grid, divider, options),
        // and initPage runs once all sections are registered.
        findViewById<PageRecyclerView>(R.id.pageRecyclerView).initPage()

        // The member grid is filled last, after the page and its option rows exist, because the
        // callback writes to both lists and redraws.
        updateUserInfoList()
    }

    //进入群详情后 更新成员列表信息
    private fun updateUserInfoList() {
        // Clearing first keeps repeated calls from memberUpdateObserver from duplicating avatars
        // or action tiles.
        listUserInfo.clear()
        // P2P looks up only the peer; a team looks up every account in account_list.
        AppManager.getUserInfoList(if (session_type == SessionTypeEnum.P2P) listOf(to_accid) else account_list) {
            //添加用户头像信息
            for (info in it.values) {
                listUserInfo.add(UserInfo(info.avatar, info.name, info.account, 1))
            }
            //添加创建群item
            listUserInfo.add(UserInfo(R.drawable.ic_shangchuan_thing, "", "", 2))

            //设置群名称
            if (session_type == SessionTypeEnum.Team) {
                // queryTeamBlock returns the Team synchronously, so its name and creator can be
                // used right away inside the callback.
                val team = NIMClient.getService(TeamService::class.java).queryTeamBlock(to_accid)  //根据群聊id查询群聊 并设置群名称
                findViewById<TextView>(R.id.toolbarTitle).text = team.name                        //在ContactInfoActivity显示 群名称
                listOptionInfo[0].textSelection = team.name                                       //在群聊名称显示 群名称

                // Only the team's creator gets the remove tile, because the creator id is compared
                // with the logged-in account.
                if (team.creator == LoginManager.yx_account) {                                         //群主id 和登录id比较，如果相同添加删除按钮，否则不添加
                    listUserInfo.add(UserInfo(R.drawable.ic_shanchu_jianshao, "", "", 3))
                }
            } else {
                // For P2P the title is the peer's name taken from the returned map, keyed by
                // to_accid.
                findViewById<TextView>(R.id.toolbarTitle).text = it[to_accid]?.name
            }
            findViewById<PageRecyclerView>(R.id.pageRecyclerView).notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        // The observers are unregistered before super.onDestroy, so no later team event reaches
        // the views of a finished activity.
        NIMClient.getService(TeamServiceObserver::class.java).observeMemberRemove(memberRemoveObserver, false)
        NIMClient.getService(TeamServiceObserver::class.java).observeMemberUpdate(memberUpdateObserver, false)
        NIMClient.getService(TeamServiceObserver::class.java).observeTeamRemove(teamRemoveObserver, false)
        NIMClient.getService(TeamServiceObserver::class.java).observeTeamUpdate(teamUpdateObserver, false)
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }
}
