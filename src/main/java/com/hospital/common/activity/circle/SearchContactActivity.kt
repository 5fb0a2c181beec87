/*
 * Shows a contact search screen that keeps a saved, de-duplicated keyword history and filters the
 * user's teams and friends by a fuzzy pattern. onCreate wires the input controls and loads the
 * saved history into a set plus a parallel list that backs the tag layout. It then copies the team
 * and friend lists from the NIM SDK into listGroup and listUser. search() records the keyword,
 * builds a regex and refills listContact from those two lists, while pageRecyclerView shows either
 * the matches or one no-data row.
 */
package com.hospital.common.activity.circle

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.bumptech.glide.Glide
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.activity.chat.ContactChatActivity
import com.hospital.common.common.BaseActivity
import com.hospital.common.entry.Contact
import com.hospital.common.other.SimpleRequestCallback
import com.hospital.common.util.KeyBoardUtils
import com.hospital.common.util.SPUtils
import com.hospital.common.util.ToastUtil
import com.makeramen.roundedimageview.RoundedImageView
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.friend.FriendService
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.model.TeamMember
import com.netease.nimlib.sdk.uinfo.UserService
import com.vise.log.ViseLog
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import kotlinx.android.synthetic.main.activity_search_contact.*
import java.util.regex.Pattern

class SearchContactActivity : BaseActivity() {

    //从SP中取出设置的搜索记录
    private var setSearchHistory = HashSet<String>()
    //Tagadapter
    private var listSearchHistory = mutableListOf<String>()
    //搜索结果
    val listContact = mutableListOf<Contact>()
    /**
     * Filled once in onCreate, so later searches run only against this copy and never query the
     * SDK again.
     */
    private val listUser = mutableListOf<Contact>()
    private val listGroup = mutableListOf<Contact>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_contact)

        ImmersionBar.with(this).navigationBarColor(R.color.colorWhite).statusBarDarkFont(true).keyboardEnable(true).init()
        back.setOnClickListener {
            finish()
        }

        searchContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                // The clear button is visible only while the box holds text.
                clear.visibility = if (searchContent.text.toString().isNotEmpty()) View.VISIBLE else View.GONE
            }
        })
        searchContent.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
            }
            // Returning true consumes every editor action, not only the search action.
            true
        }
        clear.setOnClickListener { searchContent.setText("") }
        toolbarSubtitle.setOnClickListener { search() }
        delete.setOnClickListener {
            // The set guards against duplicates and the list feeds the adapter, so both must be
            // cleared together before the empty set is saved.
            setSearchHistory.clear()
            listSearchHistory.clear()
            mFlowLayout.adapter.notifyDataChanged()
            SPUtils.putStringSet(this, "setSearchHistory", setSearchHistory)
        }

        val set = SPUtils.getStringSet(this, "setSearchHistory")
        set?.forEach {
            setSearchHistory.add(it)
        }
        // The list takes the HashSet's iteration order, so the history shown after a reload need
        // not match the order the keywords were entered in.
        listSearchHistory.addAll(setSearchHistory)
        mFlowLayout.setAdapter(object : TagAdapter<String>(listSearchHistory) {
            override fun getView(parent: FlowLayout, position: Int, t: String): View {
                val layout = LayoutInflater.from(this@SearchContactActivity).inflate(R.layout.item_search_history, parent, false)
                layout.findViewById<TextView>(R.id.text).text = t
                return layout
            }
        })
        mFlowLayout.setOnTagClickListener { view, position, parent ->
            searchContent.setText(mFlowLayout.adapter.getItem(position) as String)
            searchContent.setSelection(searchContent.text.length)
            KeyBoardUtils.openKeybord(searchContent, this)
            true
        }

        //组织好界面数据,方便搜索
        val listTeam = NIMClient.getService(TeamService::class.java).queryTeamListBlock()
        // Teams are tagged with '☆' in firstLatter, which the click handler below uses to tell a
        // group from a friend.
        listTeam?.forEach { team ->
            listGroup.add(Contact(0, team.id, team.name, team.icon, 0, '☆'))
        }
        val listAccid = NIMClient.getService(FriendService::class.java).friendAccounts
        val listUserInfo = NIMClient.getService(UserService::class.java).getUserInfoList(listAccid)
        // The id is the part after the first "_" in the account, parsed as an int, so "u_42" gives
        // 42.
        listUserInfo?.forEach { user ->
            listUser.add(Contact(user.account.split("_")[1].toInt(), user.account, user.name, user.avatar, 1, 'A'))
        }

        // The no-data row counts 1 only when listContact is empty and the contact rows count
        // listContact.size, so exactly one of the two kinds is shown, including before any search.
        pageRecyclerView.addItem("item_no_data", R.layout.item_no_data, { if (listContact.isEmpty()) 1 else 0 }, 1) { view, _, _ ->
            view.findViewById<TextView>(R.id.noData).text = "暂无搜索结果"
        }
        pageRecyclerView.addItem("item_contact", R.layout.item_contact, { listContact.size }, 1) { view, position, _ ->
            val contact = listContact[position]
            Glide.with(this).load(contact.image).placeholder(R.drawable.ic_image_p_52).into(view.findViewById<RoundedImageView>(R.id.contactImage))
            view.findViewById<TextView>(R.id.contactContent).text = contact.content
            view.setOnClickListener {
                if (contact.firstLatter == '☆') {
                    // Fetches the team's members asynchronously and opens the chat with type 2 and
                    // the members' accounts only once the callback delivers them.
                    NIMClient.getService(TeamService::class.java).queryMemberList(contact.accid).setCallback(SimpleRequestCallback<List<TeamMember>>("获取群成员") { memberList ->
                        ContactChatActivity.start(this@SearchContactActivity, contact.accid, 2, memberList.map { it.account }.toTypedArray())
                    })
                } else {
                    // Friends open the detail screen with type 3 and both the numeric id and the
                    // accid.
                    startActivity(Intent(this, FriendDetailActivity::class.java).also {
                        it.putExtra("type", 3)
                        it.putExtra("id", contact.id)
                        it.putExtra("accid", contact.accid)
                    })
                }
            }
        }
        pageRecyclerView.initPage()
    }

    private fun search() {
        if (searchContent.text.isNullOrEmpty()) {
            ToastUtil.showToast(this, "搜索关键词不能为空")
            return
        }
        val content = searchContent.text.toString()
        // The keyword is copied before the box is cleared, so the search still uses the entered
        // text.
        searchContent.setText("")
        // A repeated keyword is neither added again nor saved again.
        if (!setSearchHistory.contains(content)) {
            setSearchHistory.add(content)
            listSearchHistory.add(content)
            mFlowLayout.adapter.notifyDataChanged()
            SPUtils.putStringSet(this, "setSearchHistory", setSearchHistory)
        }
        // Fuzzy match: the keyword's characters in order, with any non-blank text between them
        val buffer = StringBuffer("\\S*")
        // Each character is quoted, so regex symbols match literally; "ab" becomes
        // \S*\Qa\E\S*\Qb\E\S*, which matches "a1b" but not "a b".
        for (c in content.toCharArray()) {
            buffer.append(Pattern.quote(c.toString()))
            buffer.append("\\S*")
        }
        ViseLog.d(buffer.toString())
        val pattern = Pattern.compile(buffer.toString())
        listContact.clear()
        // matches() needs the whole name to fit the pattern, and groups are listed before friends.
        listContact.addAll(listGroup.filter { pattern.matcher(it.content).matches() })
        listContact.addAll(listUser.filter { pattern.matcher(it.content).matches() })
        pageRecyclerView.notifyDataSetChanged()
    }

    override fun onDestroy() {
        // The ImmersionBar is released before the superclass teardown runs.
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }
}
