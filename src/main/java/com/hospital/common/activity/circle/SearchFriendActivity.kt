/*
 * Searches doctors by keyword and lists those the user can add as friends, opening
 * FriendDetailActivity when a row is tapped. search() filters the results against the NIM friend
 * accounts plus the user's own account, stores them in listContact and asks pageRecyclerView to
 * redraw. The view reads listContact through two item groups registered in onCreate: a no-data row
 * shown only while the list is empty, and one row per contact.
 */
package com.hospital.common.activity.circle

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.bumptech.glide.Glide
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.LoginManager
import com.hospital.common.entry.Contact
import com.hospital.common.http.Api
import com.hospital.common.util.ToastUtil
import com.makeramen.roundedimageview.RoundedImageView
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.friend.FriendService
import kotlinx.android.synthetic.main.activity_search_friend.*

class SearchFriendActivity : BaseActivity() {
    // Accounts to hide from results; onCreate adds the user's own account to it so the user's own
    // record is filtered out too.
    private val friendAccounts = NIMClient.getService(FriendService::class.java).friendAccounts
    val listContact = mutableListOf<Contact>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_friend)
        ImmersionBar.with(this)
                .navigationBarColor(R.color.colorWhite)
                .keyboardEnable(true)
                .init()
        toolbarTitle.text = "添加好友"
        toolbarBack.setOnClickListener {
            finish()
        }
        friendAccounts.add(LoginManager.yx_account)
        searchContent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                clear.visibility = if (searchContent.text.toString().isNotEmpty()) View.VISIBLE else View.GONE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // Only the keyboard's search action runs a search, but every editor action is reported as
        // handled by returning true.
        searchContent.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
            }
            true
        }
        clear.setOnClickListener {
            searchContent.setText("")
        }
        searchFriend.setOnClickListener {
            search()
        }
        // The count lambda yields 1 when listContact is empty and 0 otherwise, so the placeholder
        // row shows before the first search and after a search whose matches are all filtered out.
        pageRecyclerView.addItem("item_no_data", R.layout.item_no_data, { if (listContact.isEmpty()) 1 else 0 }, 1, { v, _, _ ->
            v.findViewById<TextView>(R.id.noData).text = "暂无搜索结果"
        })
        pageRecyclerView.addItem("item_contact", R.layout.item_contact, { listContact.size }, 1, { v, i, _ ->
            val contact = listContact[i]
            Glide.with(this)
                    .load(contact.image)
                    .placeholder(R.drawable.ic_image_p_52)
                    .into(v.findViewById<RoundedImageView>(R.id.contactImage))
            v.findViewById<TextView>(R.id.contactContent).text = contact.content
            v.setOnClickListener {
                startActivity(Intent(this, FriendDetailActivity::class.java).apply {
                    putExtra("type", 1)
                    putExtra("id", contact.id)
                    putExtra("accid", contact.accid)
                })
            }
        })
        pageRecyclerView.initPage()
    }

    private fun search() {
        // Rejects only an empty field; text made of spaces is not empty and is sent as the
        // keyword.
        if (searchContent.text.isNullOrEmpty()) {
            ToastUtil.showToast(this, "搜索关键词不能为空")
            return
        }
        val searchText = searchContent.text.toString()
        // The keyword is copied before the field is emptied, and emptying it also hides the clear
        // button through the TextWatcher.
        searchContent.setText("")
        Api.searchDoctor(searchText, 1, 99999) {
            // Runs when the request returns; clearing first keeps results of an earlier search
            // from mixing with the new ones.
            listContact.clear()
            for (contact in it.data) {
                // Drops friends and the user's own account, so three matches with one already a
                // friend leave two rows.
                if (!friendAccounts.contains(contact.accid)) {
                    listContact.add(Contact(contact.id, contact.accid, contact.name, contact.head_pic, 0, 'A'))
                }
            }
            // Redraws both item groups, so the no-data row and the contact rows switch together.
            pageRecyclerView.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }
}
