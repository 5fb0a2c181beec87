/*
 * Drives a two-tab screen: one tab lists recent chat conversations and the other lists paged posts
 * with their approvals and comments. A category strip switches tabs by rebinding its items, and
 * that rebind shows exactly one of the two lists. Posts come in pages of 20 from the server.
 * Approval and comment lists are fetched in full on demand and written back into the shared
 * DynamicDetail objects before the row is refreshed. RxBus messages, subscribed before the view is
 * inflated, keep the lists in step with actions taken elsewhere. Comment sending is two-step: a
 * row stores currentIndex and p_id, and a later MSG_ADD_DYNAMIC_COMMENT_FINISH message carries the
 * text that is sent for that post.
 */
package com.hospital.common.activity.circle

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.bumptech.glide.Glide
import com.hospital.common.R
import com.hospital.common.activity.chat.ContactChatActivity
import com.hospital.common.common.AppManager
import com.hospital.common.common.BaseFragment
import com.hospital.common.common.LoginManager
import com.hospital.common.common.Msg
import com.hospital.common.customview.PageRecyclerView
import com.hospital.common.customview.SwipePageRecyclerView
import com.hospital.common.entry.Category
import com.hospital.common.entry.DynamicDetail
import com.hospital.common.entry.MuteNotify
import com.hospital.common.entry.TagNotify
import com.hospital.common.http.Api
import com.hospital.common.other.SimpleRequestCallback
import com.hospital.common.util.ScreenUtils
import com.hospital.common.util.SPUtils
import com.hospital.common.util.TimeUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.team.TeamService
import com.vise.log.ViseLog
import com.wanglu.photoviewerlibrary.PhotoViewer
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout
import io.reactivex.android.schedulers.AndroidSchedulers

class DoctorCircleFragment : BaseFragment() {

    /**
     * Index of the shown tab: 0 for the conversation list, 1 for the post list; it must match the
     * Category whose isChecked is true.
     */
    private var currentTab = 0

    /**
     * Tab entries in display order; the first starts checked so that it agrees with currentTab =
     * 0.
     */
    private val listCategory = listOf(
        Category("消息", true),
        Category("动态", false)
    )

    /**
     * Posts loaded so far across all fetched pages; page 1 replaces it and later pages append to
     * it.
     */
    private val listDynamicDetail = mutableListOf<DynamicDetail>()

    /**
     * Page last requested from the server; 0 until the first load in onCreateView sets it to 1.
     */
    private var page = 0

    /**
     * Post row whose comment button or comment was tapped last; -1 means none, and the finish
     * handler ignores out-of-range values. p_id is null for a top-level comment or the id of the
     * comment being replied to.
     */
    private var currentIndex = -1
    private var p_id: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The subscription is made before inflation, so these handlers touch views only when a
        // message arrives, by which time the layout exists.
        RxBus.getDefault().subscribe(this, AndroidSchedulers.mainThread(), RxBus.Callback<Msg> { msg ->
            when (msg.what) {
                Msg.MSG_ADD_FRIEND_UNREAD_COUNT_CHANGE -> {
                    // Recomputed from the shared counter rather than taken from the message, so
                    // any number above zero shows the tip.
                    contentView.findViewById<View>(R.id.unReadTip).visibility = if (AppManager.unReadAddFriendCount > 0) View.VISIBLE else View.GONE
                }
                Msg.MSG_ADD_DYNAMIC_COMMENT_FINISH -> {
                    // Guards against a stale index, for example one left over from before a
                    // refresh shortened the list.
                    if (currentIndex >= 0 && listDynamicDetail.size > currentIndex) {
                        val dynamicDetail = listDynamicDetail[currentIndex]
                        // msg.obj holds the typed comment text; on success the whole comment list
                        // of that post is reloaded, which also expands it.
                        Api.addDynamicComment(msg.obj as String, dynamicDetail.id, p_id) {
                            updateCommentList(dynamicDetail, currentIndex)
                        }
                    }
                }
                Msg.MSG_RECENT_CONTACT_CHANGE -> {
                    contentView.findViewById<SwipePageRecyclerView>(R.id.conversationRecyclerView).notifyDataSetChanged()
                }
                Msg.MSG_ISSUE_DYNAMIC_SUCCESS -> {
                    // A new post was published, so the post tab is selected if needed, and the
                    // list is reloaded from page 1 so the new post appears.
                    if (listCategory[1].isChecked.not()) {
                        listCategory[0].isChecked = false
                        listCategory[1].isChecked = true
                        currentTab = 1
                        contentView.findViewById<PageRecyclerView>(R.id.categoryRecyclerView).notifyDataSetChanged()
                    }
                    page = 1
                    updateDynamicList()
                }
                Msg.MSG_CONTACT_MUTE_CHANGE -> {    //免打扰设置
                    if (msg.obj is MuteNotify) {
                        AppManager.listRecentContact.forEach { item ->
                            if (item.id == msg.obj.id) {
                                // needNotify drives the red or gray unread dot in the conversation
                                // row.
                                item.needNotify = msg.obj.isMute.not()
                            }
                        }
                        contentView.findViewById<SwipePageRecyclerView>(R.id.conversationRecyclerView).notifyDataSetChanged()
                    }
                }
                Msg.MSG_CONTACT_TAG_CHANGE -> {    //置顶设置
                    if (msg.obj is TagNotify) {
                        AppManager.listRecentContact.forEach { item ->
                            if (item.id == msg.obj.id) {
                                // The new weight is written into every matching contact; the list
                                // is then sorted so the pinned state is reflected in the order
                                // before the list is redrawn.
                                item.weight = msg.obj.tag
                            }
                        }
                        AppManager.listRecentContact.sort()
                        contentView.findViewById<SwipePageRecyclerView>(R.id.conversationRecyclerView).notifyDataSetChanged()
                    }
                }
                Msg.MSG_DYNAMIC_DELETE, Msg.MSG_DYNAMIC_UPDATE -> {
                    // reload the list when a shown dynamic is affected
                    listDynamicDetail.forEach { item ->
                        if (item.id == msg.obj as Int) {
                            // A list with the same id twice would trigger more than one reload.
                            page = 1
                            updateDynamicList()
                        }
                    }
                }
            }
        })

        val contentView = inflater.inflate(R.layout.fragment_doctor_circle, container, false)

        // Sets the initial state of the tip; later changes arrive through
        // MSG_ADD_FRIEND_UNREAD_COUNT_CHANGE.
        contentView.findViewById<View>(R.id.unReadTip).visibility = if (AppManager.unReadAddFriendCount > 0) View.VISIBLE else View.GONE

        contentView.findViewById<TextView>(R.id.toolbarBack).setOnClickListener {
            val intent = Intent(activity, ContactListActivity::class.java)
            // The "type" extra with value 1 is read by ContactListActivity.
            intent.putExtra("type", 1)
            startActivity(intent)
        }

        contentView.findViewById<TextView>(R.id.toolbarSubtitle).setOnClickListener {
            startActivity(Intent(activity, IssueDynamicActivity::class.java))
        }

        // Each bind of a category item also re-applies which of the two lists is visible, so
        // notifying this strip is how tab changes take effect.
        contentView.findViewById<PageRecyclerView>(R.id.categoryRecyclerView).addItem("category", R.layout.item_category, { listCategory.size }, 2) { v, position, _ ->
            val category = listCategory[position]
            v.findViewById<CheckedTextView>(R.id.categoryText).text = category.text
            v.findViewById<CheckedTextView>(R.id.categoryText).isChecked = category.isChecked
            v.findViewById<CheckedTextView>(R.id.categoryText).textSize = if (category.isChecked) 18F else 16F

            contentView.findViewById<SwipePageRecyclerView>(R.id.conversationRecyclerView).visibility = when (currentTab) {
                0 -> View.VISIBLE
                else -> View.GONE
            }

            contentView.findViewById<SwipePageRecyclerView>(R.id.dynamicRecyclerView).visibility = when (currentTab) {
                1 -> View.VISIBLE
                else -> View.GONE
            }

            v.findViewById<CheckedTextView>(R.id.categoryText).setOnClickListener {
                // Tapping the tab that is already checked does nothing; otherwise every entry is
                // unchecked before the tapped one is checked, keeping exactly one checked.
                if (category.isChecked.not()) {
                    listCategory.forEach { item ->
                        item.isChecked = false
                    }
                    category.isChecked = true
                    currentTab = position
                    contentView.findViewById<PageRecyclerView>(R.id.categoryRecyclerView).notifyDataSetChanged()
                }
            }
        }
        contentView.findViewById<PageRecyclerView>(R.id.categoryRecyclerView).initPage(2)

        // Shown by the conversation list when it has no items.
        val conversationRecyclerOnNo = LayoutInflater.from(activity).inflate(R.layout.item_no_data, null)
        conversationRecyclerOnNo.findViewById<TextView>(R.id.noData).text = "暂无消息"
        contentView.findViewById<SwipePageRecyclerView>(R.id.conversationRecyclerView).setEmptyView(conversationRecyclerOnNo)

        // Rows read straight from the shared AppManager.listRecentContact, so other code that
        // changes that list must notify this view.
        contentView.findViewById<SwipePageRecyclerView>(R.id.conversationRecyclerView).addItem("category", R.layout.item_conversation, { AppManager.listRecentContact.size }, 1) { v, position, _ ->
            val conversation = AppManager.listRecentContact[position]
            Glide.with(this@DoctorCircleFragment).load(conversation.image).centerCrop().placeholder(R.drawable.ic_image_p_52).into(v.findViewById(R.id.conversationHeadImage))
            v.findViewById<TextView>(R.id.unReadCount).run {
                text = conversation.unreadCount.toString()
                visibility = if (conversation.unreadCount > 0) View.VISIBLE else View.GONE
            }
            // A red dot means notifications are on, a gray dot means muted; the dot is hidden when
            // there are no unread messages.
            v.findViewById<TextView>(R.id.unReadCount).setBackgroundResource(if (conversation.needNotify) R.drawable.bg_dot_red else R.drawable.bg_dot_gray)
            // A negative weight marks a pinned conversation and gets a tinted background.
            v.setBackgroundColor(if (conversation.weight < 0) Color.parseColor("#eeeeee") else Color.TRANSPARENT)
            v.findViewById<TextView>(R.id.conversationName).text = conversation.title
            v.findViewById<TextView>(R.id.conversationTime).text = TimeUtils.getChatTime(conversation.time)
            v.findViewById<TextView>(R.id.conversationContent).text = conversation.content

            v.setOnClickListener {
                // A one-to-one chat opens with type 1 and no members. Any other session type first
                // queries the team members and then opens with type 2 and their account ids.
                if (conversation.type == SessionTypeEnum.P2P) {
                    ContactChatActivity.start(activity!!, conversation.id, 1, arrayOf())
                } else {
                    NIMClient.getService(TeamService::class.java).queryMemberList(conversation.id).setCallback(SimpleRequestCallback("获取群成员") { memberList ->
                        ContactChatActivity.start(activity!!, conversation.id, 2, memberList.map { item -> item.account }.toTypedArray())
                    })
                }
            }
            v.setOnLongClickListener {
                ViseLog.d("setOnLongClickListener")
                // The popup is placed at half the screen width minus 40dp horizontally and 40dp
                // above the row's bottom edge; for example, if dip2px gives 120 on a 1080-wide
                // screen, the x offset is 540 - 120 = 420.
                val dpX = ScreenUtils.dip2px(activity!!, 40F)
                val popupWindow = PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                popupWindow.contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_operate_conversation, null)
                // The label offers to unpin when the weight is negative, and to pin otherwise.
                popupWindow.contentView.findViewById<TextView>(R.id.toTop).text = if (conversation.weight < 0) "取消置顶" else "置顶聊天"
                popupWindow.contentView.findViewById<TextView>(R.id.toTop).setOnClickListener {
                    // Stores true when pinning (weight not negative yet) under a key made of the
                    // logged-in account plus the conversation id. The posted TagNotify then sets
                    // the weight to -1 to pin or 0 to unpin, and that is handled by
                    // MSG_CONTACT_TAG_CHANGE above.
                    SPUtils.putBase(activity!!, LoginManager.yx_account + conversation.id, conversation.weight >= 0)
                    popupWindow.dismiss()
                    RxBus.getDefault().post(Msg(Msg.MSG_CONTACT_TAG_CHANGE, TagNotify(conversation.id, if (conversation.weight >= 0) -1L else 0L)))
                }
                popupWindow.contentView.findViewById<TextView>(R.id.deleteConversation).setOnClickListener {
                    // The conversation is removed both through the SDK and from the shared
                    // in-memory list, so the view updates without waiting for a contact-change
                    // message.
                    NIMClient.getService(MsgService::class.java).deleteRecentContact2(conversation.id, conversation.type)
                    AppManager.listRecentContact.remove(conversation)
                    popupWindow.dismiss()
                    contentView.findViewById<SwipePageRecyclerView>(R.id.conversationRecyclerView).notifyDataSetChanged()
                }
                // Lets a touch outside the popup dismiss it.
                popupWindow.isOutsideTouchable = true
                popupWindow.showAsDropDown(it, (ScreenUtils.getScreenWidth(activity!!)[0] / 2) - dpX, -dpX)
                true
            }
        }
        contentView.findViewById<SwipePageRecyclerView>(R.id.conversationRecyclerView).initPage()

        val dynamicRecyclerViewOnNo = LayoutInflater.from(activity).inflate(R.layout.item_no_data, null)
        dynamicRecyclerViewOnNo.findViewById<TextView>(R.id.noData).text = "暂无动态"
        contentView.findViewById<SwipePageRecyclerView>(R.id.dynamicRecyclerView).setEmptyView(dynamicRecyclerViewOnNo)

        // Each bind rebuilds the nested image and comment lists of the row from the DynamicDetail
        // at that position.
        contentView.findViewById<SwipePageRecyclerView>(R.id.dynamicRecyclerView).addItem("dynamic", R.layout.item_circle_friend_dynamic_detail, { listDynamicDetail.size }, 1) { v, position, payload ->
            val dynamicDetail = listDynamicDetail[position]
            // Only payload 0 is bound. Other payloads are left as inflated.
            when (payload) {
                0 -> {
                    Glide.with(this@DoctorCircleFragment).load(dynamicDetail.belongs_to_doctor?.head_pic).placeholder(R.drawable.ic_head_image_p_44).into(v.findViewById(R.id.dynamicHeadImage))
                    v.findViewById<TextView>(R.id.dynamicTitle).text = dynamicDetail.belongs_to_doctor?.name
                    v.findViewById<TextView>(R.id.dynamicContent).text = dynamicDetail.content
                    v.findViewById<TextView>(R.id.dynamicTime).text = TimeUtils.getTimeDistance(TimeUtils.string2Milliseconds(dynamicDetail.created_at))
                    // After the server accepts the toggle, is_collect flips between 1 (approved)
                    // and 2. The approval list is then refetched in full, which also expands it.
                    v.findViewById<TextView>(R.id.dynamicZan).setOnClickListener {
                        Api.putApproval(dynamicDetail.id) {
                            dynamicDetail.is_collect = if (dynamicDetail.is_collect == 1) 2 else 1
                            updateApprovalList(dynamicDetail, position)
                        }
                    }

                    v.findViewById<TextView>(R.id.dynamicZan).isSelected = dynamicDetail.is_collect == 1
                    v.findViewById<TextView>(R.id.dynamicComment).setOnClickListener {
                        // Stores the target so the later finish message knows which post to
                        // comment on; p_id is cleared because this is a top-level comment.
                        currentIndex = position
                        p_id = null
                        RxBus.getDefault().post(Msg(Msg.MSG_ADD_DYNAMIC_COMMENT))
                    }

                    // The whole approval-and-comment block is hidden only when both lists are null
                    // or empty.
                    if (dynamicDetail.has_many_collect.isNullOrEmpty() && dynamicDetail.has_many_comment.isNullOrEmpty()) {
                        v.findViewById<LinearLayout>(R.id.commentApprovalLayout).visibility = View.GONE
                    } else {
                        v.findViewById<LinearLayout>(R.id.commentApprovalLayout).visibility = View.VISIBLE

                        if (dynamicDetail.has_many_collect.isNullOrEmpty()) {
                            v.findViewById<LinearLayout>(R.id.approvalLayout).visibility = View.GONE
                        } else {
                            v.findViewById<LinearLayout>(R.id.approvalLayout).visibility = View.VISIBLE
                            val list = mutableListOf<TagImage>()
                            // Each approver's head picture becomes a type-0 tag.
                            dynamicDetail.has_many_collect?.let { list.addAll(it.map { item -> TagImage(item.belongs_doctor.head_pic, 0) }) }
                            // Posts with more than 3 approvals that are not yet expanded get a
                            // trailing type-1 "more" tag, which loads the full list when tapped.
                            if (dynamicDetail.has_many_collect_count > 3 && dynamicDetail.isApprovalExpand.not()) {
                                list.add(TagImage(R.drawable.ic_gengduo_xinxi, 1))
                            }
                            v.findViewById<TagFlowLayout>(R.id.approvalFlowLayout).adapter = InnerTagAdapter(dynamicDetail, position, list)
                        }

                        if (dynamicDetail.has_many_comment.isNullOrEmpty()) {
                            v.findViewById<LinearLayout>(R.id.commentLayout).visibility = View.GONE
                        } else {
                            // Not null here, because the null-or-empty case is handled by the
                            // branch above.
                            val comments = dynamicDetail.has_many_comment!!
                            v.findViewById<LinearLayout>(R.id.commentLayout).visibility = View.VISIBLE
                            // Row views are reused across posts, so earlier comment item
                            // registrations are cleared before the current post's items are added.
                            v.findViewById<PageRecyclerView>(R.id.commentRecyclerView).clearItem()
                            v.findViewById<PageRecyclerView>(R.id.commentRecyclerView).addItem("comment", R.layout.item_comment, {
                                // Collapsed posts with more than 3 comments show 3 rows; otherwise
                                // every loaded comment is shown. For example, with a count of 5
                                // and 3 loaded, 3 rows show and the expand control sits on index
                                // 2.
                                if (dynamicDetail.has_many_comment_count > 3) {
                                    if (dynamicDetail.isCommentExpand) comments.size else 3
                                } else {
                                    comments.size
                                }
                            }, 1) { v, i, _ ->
                                v.findViewById<TextView>(R.id.expandComment).visibility = if ((i == 2 && dynamicDetail.has_many_comment_count > 3 && dynamicDetail.isCommentExpand.not())
                                        || (i == comments.size - 1 && dynamicDetail.has_many_comment_count > 3 && dynamicDetail.isCommentExpand)) View.VISIBLE else View.GONE
                                // If index 2 is also the last index, the first branch wins, so
                                // that row shows the expand label and acts as expand.
                                v.findViewById<TextView>(R.id.expandComment).text = when (i) {
                                    2 -> "展开"
                                    comments.size - 1 -> "收起"
                                    else -> ""
                                }
                                v.findViewById<TextView>(R.id.expandComment).setOnClickListener {
                                    when (i) {
                                        2 -> {
                                            // If fewer comments are loaded than the server count,
                                            // all of them are fetched, which sets isCommentExpand.
                                            // If all are already loaded, only the flag is set and
                                            // the row is refreshed.
                                            if (comments.size != dynamicDetail.has_many_comment_count) {
                                                updateCommentList(dynamicDetail, position)
                                            } else {
                                                dynamicDetail.isCommentExpand = true
                                                contentView.findViewById<SwipePageRecyclerView>(R.id.dynamicRecyclerView).notifyItemRangeChanged("dynamic", 1, position)
                                            }
                                        }
                                        comments.size - 1 -> {
                                            dynamicDetail.isCommentExpand = false
                                            contentView.findViewById<SwipePageRecyclerView>(R.id.dynamicRecyclerView).notifyItemRangeChanged("dynamic", 1, position)
                                        }
                                    }
                                }
                                val comment = comments[i]
                                val name = comment.belongs_to_doctor.name
                                val content = comment.content
                                val spannable: SpannableString
                                if (comment.belongs_to_reply == null) {
                                    spannable = SpannableString(name + "：" + content)
                                    // The span covers the name plus the following separator
                                    // character.
                                    spannable.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, name.length + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                                } else {
                                    val replyName = comment.belongs_to_reply.belongs_to_doctor.name
                                    spannable = SpannableString(name + " 回复 " + replyName + "：" + content)
                                    spannable.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, name.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                                    // The offset name.length + 4 skips the name and the four
                                    // characters between it and the reply name. For example, with
                                    // name "AB" and reply name "CDE", the spans are [0, 2) and [6,
                                    // 10), and the second one includes the separator after "CDE".
                                    spannable.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), name.length + 4, name.length + 4 + replyName.length + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                                }
                                v.findViewById<TextView>(R.id.commentContent).text = spannable
                                v.findViewById<TextView>(R.id.commentContent).setOnClickListener {
                                    // Tapping a comment starts a reply: the post index and the
                                    // comment id are stored for the finish handler, and the
                                    // replied-to name is passed with the message.
                                    currentIndex = position
                                    p_id = comment.id
                                    RxBus.getDefault().post(Msg(Msg.MSG_ADD_DYNAMIC_COMMENT, comment.belongs_to_doctor.name))
                                }
                            }
                            v.findViewById<PageRecyclerView>(R.id.commentRecyclerView).initPage()
                        }
                    }

                    // Cleared for the same reuse reason as the comment list, before the images of
                    // this post are registered.
                    v.findViewById<PageRecyclerView>(R.id.dynamicImages).clearItem()
                    v.findViewById<PageRecyclerView>(R.id.dynamicImages).addItem("image2", R.layout.item_image2, { dynamicDetail.full_image.size }, 3) { v1, imageIndex, _ ->
                        Glide.with(this@DoctorCircleFragment).load(dynamicDetail.full_image[imageIndex]).placeholder(R.drawable.ic_image_p_90_66).centerCrop().into(v1.findViewById(R.id.dynamicContentImage))
                        v1.findViewById<RoundedImageView>(R.id.dynamicContentImage).setOnClickListener {
                            // PhotoViewer gets its own ArrayList copy of the image URLs, opened at
                            // the tapped index, with this grid as the image container.
                            val list = ArrayList<String>()
                            list.addAll(dynamicDetail.full_image)
                            PhotoViewer.setData(list).setCurrentPage(imageIndex).setImgContainer(v.findViewById<PageRecyclerView>(R.id.dynamicImages)).setShowImageViewInterface(object : PhotoViewer.ShowImageViewInterface {
                                override fun show(iv: ImageView, url: String) {
                                    Glide.with(iv.context).load(url).fitCenter().into(iv)
                                }

                            }).start(activity as AppCompatActivity)
                        }
                    }
                    v.findViewById<PageRecyclerView>(R.id.dynamicImages).initPage(3)
                }
            }
        }
        // The first page is requested right away; the refresh callback below starts again from
        // page 1 and the load-more callback asks for the next page.
        page = 1
        updateDynamicList()
        contentView.findViewById<SwipePageRecyclerView>(R.id.dynamicRecyclerView).initPage(-1, {
            page = 1
            updateDynamicList()
        }, {
            page += 1
            updateDynamicList()
        })
        return contentView
    }

    /**
     * image is either a URL string (type 0, an approver's head picture) or a drawable resource id
     * (type 1, the "more" tag); Glide loads either kind.
     */
    data class TagImage(val image: Any, val type: Int)

    /**
     * Inner class, so it can reach the fragment's activity and updateApprovalList; dynamicPosition
     * is the post row to refresh after expansion.
     */
    inner class InnerTagAdapter(private val dynamicDetail: DynamicDetail, private val dynamicPosition: Int, val list: List<TagImage>) : TagAdapter<TagImage>(list) {

        override fun getView(parent: FlowLayout?, position: Int, t: TagImage?): View {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_head_image, parent, false)
            val image = list[position]
            val dpX = ScreenUtils.dip2px(activity!!, 8F)
            // The "more" icon gets 8dp of padding on every side, while head pictures fill the
            // view.
            if (image.type == 0) {
                view.findViewById<RoundedImageView>(R.id.approvalHeadImage).setPadding(0, 0, 0, 0)
            } else {
                view.findViewById<RoundedImageView>(R.id.approvalHeadImage).setPadding(dpX, dpX, dpX, dpX)
            }
            view.findViewById<RoundedImageView>(R.id.approvalHeadImage).setOnClickListener {
                if (image.type == 1) {
                    updateApprovalList(dynamicDetail, dynamicPosition)
                }

            }
            Glide.with(this@DoctorCircleFragment).load(image.image).placeholder(R.drawable.ic_head_image_p_44).centerCrop().into(view.findViewById(R.id.approvalHeadImage))
            return view
        }

    }

    /**
     * Fetches every approval in one request (page 1, size 999999) and refills the post's list in
     * place. has_many_collect_count is set to the server total and the post is marked expanded so
     * that the "more" tag is no longer added, then the row is refreshed.
     */
    private fun updateApprovalList(dynamicDetail: DynamicDetail, position: Int) {
        Api.getDynamicApprovalList(dynamicDetail.id.toString(), 1, 999999) {
            dynamicDetail.isApprovalExpand = true
            dynamicDetail.has_many_collect_count = it.total
            if (dynamicDetail.has_many_collect == null) {
                dynamicDetail.has_many_collect = mutableListOf()
            }
            dynamicDetail.has_many_collect?.clear()
            dynamicDetail.has_many_collect?.addAll(it.data)
            contentView.findViewById<SwipePageRecyclerView>(R.id.dynamicRecyclerView).notifyItemRangeChanged("dynamic", 1, position)
        }
    }

    /**
     * Works like updateApprovalList but for comments: it fetches all of them, replaces the loaded
     * list, sets the count to the total and marks the post expanded, so the collapse control
     * appears on the last row.
     */
    private fun updateCommentList(dynamicDetail: DynamicDetail, position: Int) {
        Api.getDynamicCommentList(dynamicDetail.id.toString(), 1, 999999) {
            dynamicDetail.isCommentExpand = true
            dynamicDetail.has_many_comment_count = it.total
            if (dynamicDetail.has_many_comment == null) {
                dynamicDetail.has_many_comment = mutableListOf()
            }
            dynamicDetail.has_many_comment?.clear()
            dynamicDetail.has_many_comment?.addAll(it.data)
            contentView.findViewById<SwipePageRecyclerView>(R.id.dynamicRecyclerView).notifyItemRangeChanged("dynamic", 1, position)
        }
    }

    /**
     * Loads one page of 20 posts for the page number current at call time. Load-more is enabled
     * only when the total is above 20. Page 1 ends the refresh and replaces the list. Later pages
     * append and end loading once the list reaches the total; for example, with a total of 45,
     * page 2 gives 40 and stops loading normally, and page 3 gives 45 and calls onNoMore.
     */
    private fun updateDynamicList() {
        // The answer is taken as the page asked for, though a refresh may set page back to 1 meanwhile.
        val page = this.page
        Api.getDynamicList(null, page, 20) {
            contentView.findViewById<SwipePageRecyclerView>(R.id.dynamicRecyclerView).setLoadMoreEnable(it.total > 20)
            if (page == 1) {
                contentView.findViewById<SwipePageRecyclerView>(R.id.dynamicRecyclerView).complete()
                listDynamicDetail.clear()
                listDynamicDetail.addAll(it.data)
                contentView.findViewById<SwipePageRecyclerView>(R.id.dynamicRecyclerView).notifyDataSetChanged()
            } else {
                listDynamicDetail.addAll(it.data)
                if (listDynamicDetail.size >= it.total) {
                    contentView.findViewById<SwipePageRecyclerView>(R.id.dynamicRecyclerView).onNoMore("")
                    contentView.findViewById<SwipePageRecyclerView>(R.id.dynamicRecyclerView).notifyDataSetChanged()
                } else {
                    contentView.findViewById<SwipePageRecyclerView>(R.id.dynamicRecyclerView).stopLoadingMore()
                    contentView.findViewById<SwipePageRecyclerView>(R.id.dynamicRecyclerView).notifyDataSetChanged()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // While this screen is visible the SDK is given the chatting account "all"; onPause resets
        // it to MSG_CHATTING_ACCOUNT_NONE.
        NIMClient.getService(MsgService::class.java).setChattingAccount("all", SessionTypeEnum.None)
    }

    override fun onPause() {
        super.onPause()
        NIMClient.getService(MsgService::class.java).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None)
    }
}
