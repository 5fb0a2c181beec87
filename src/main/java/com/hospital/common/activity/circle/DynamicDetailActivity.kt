/*
 * Shows one circle post with its likes and comments, and lets the user like it, comment on it,
 * reply to a comment, or delete it when the post is their own. The detail is fetched once by id
 * and stored in dynamicDetail. The outer PageRecyclerView holds a single "dynamic" item whose
 * binder reads that shared object and redraws by payload: 0 redraws everything, 2 only the like
 * area and 3 only the comment area. updateApprovalList and updateCommentList fetch again, change
 * the stored object in place, post MSG_DYNAMIC_UPDATE on RxBus and ask for a rebind with their
 * payload. p_id holds the comment being replied to, set when a comment is tapped and cleared when
 * the keyboard hides.
 */
package com.hospital.common.activity.circle

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.rxbus.RxBus
import com.bumptech.glide.Glide
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.Msg
import com.hospital.common.customview.PageRecyclerView
import com.hospital.common.dialog.ConfirmDialog
import com.hospital.common.entry.DynamicDetail
import com.hospital.common.http.Api
import com.hospital.common.util.KeyBoardHeightUtils
import com.hospital.common.util.KeyBoardUtils
import com.hospital.common.util.TimeUtils
import com.hospital.common.util.ToastUtil
import com.makeramen.roundedimageview.RoundedImageView
import com.wanglu.photoviewerlibrary.PhotoViewer
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

class DynamicDetailActivity : BaseActivity() {

    /**
     * Read lazily from the intent and 0 when the extra is absent; every Api call in this activity
     * uses it.
     */
    val dynamicId by lazy {
        intent.getIntExtra("dynamicId", 0)
    }

    /**
     * Only decides whether the delete action in the toolbar is shown.
     */
    private val isMy by lazy {
        intent.getBooleanExtra("isMy", false)
    }

    /**
     * Null until getDynamicDetail returns, so the binder and the comment-send callback do nothing
     * before then.
     */
    var dynamicDetail: DynamicDetail? = null
    /**
     * Id of the comment being answered, passed as-is to addDynamicComment; null sends a comment on
     * the post itself.
     */
    var p_id: Int? = null
    /**
     * Backing list for tagAdapter, cleared and refilled with liker avatars on each payload 0 or 2
     * bind.
     */
    val listHeadImage = mutableListOf<String>()
    /**
     * Each tag inflates item_head_image and loads the avatar URL at its position, cropped, with a
     * placeholder until it arrives.
     */
    val tagAdapter = object : TagAdapter<String>(listHeadImage) {
        override fun getView(parent: FlowLayout, position: Int, t: String): View {
            return LayoutInflater.from(this@DynamicDetailActivity).inflate(R.layout.item_head_image, parent, false).also {
                Glide.with(this@DynamicDetailActivity)
                    .load(listHeadImage[position])
                    .placeholder(R.drawable.ic_head_image_p_44)
                    .centerCrop()
                    .into(it.findViewById<RoundedImageView>(R.id.approvalHeadImage))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dynanic_detail)
        findViewById<TextView>(R.id.toolbarBack).setOnClickListener {
            finish()
        }
        ImmersionBar.with(this)
            .navigationBarColor(R.color.colorWhite)
            .keyboardEnable(true)
            .init()
        findViewById<TextView>(R.id.toolbarTitle).text = "详情"
        // Delete is only reachable for the user's own post, and it goes through
        // confirmDeleteDynamic below.
        findViewById<TextView>(R.id.toolbarSubtitle).visibility = if (isMy) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.toolbarSubtitle).text = "删除"
        findViewById<TextView>(R.id.toolbarSubtitle).setOnClickListener { confirmDeleteDynamic(dynamicId) }
        // Every path returns true, so each editor action is consumed here; only the send action
        // does anything.
        findViewById<EditText>(R.id.inputText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // Blank or whitespace-only text shows a toast and sends nothing, leaving the
                // keyboard open.
                if (findViewById<EditText>(R.id.inputText).text.isNullOrBlank()) {
                    ToastUtil.showToast(this@DynamicDetailActivity, "评论不能为空")
                    return@setOnEditorActionListener true
                }
                KeyBoardUtils.closeKeybord(findViewById<EditText>(R.id.inputText), this)
                // The text is sent with dynamicId and the current p_id, so it becomes a reply when
                // a comment was tapped first and a top-level comment otherwise.
                Api.addDynamicComment(findViewById<EditText>(R.id.inputText).text.toString(), dynamicId, p_id) {
                    // Before the detail has loaded there is nothing to refresh: its load fetches the
                    // comments, this one too. The list is reloaded from the server rather than
                    // appended locally.
                    dynamicDetail?.let { updateCommentList(it) }
                }
            }
            return@setOnEditorActionListener true
        }
        // Hiding the keyboard resets the reply state: default hint, p_id null and an empty input,
        // so an unsent draft and its reply target are dropped together. Showing it does nothing.
        KeyBoardHeightUtils(
            this,
            object : KeyBoardHeightUtils.KeyBoardHeightListener {
                override fun hideKeyBoard(keyBoardHeight: Int, rootViewVisibleHeight: View) {
                    findViewById<EditText>(R.id.inputText).hint = "发表您的评论"
                    p_id = null
                    findViewById<EditText>(R.id.inputText).setText("")
                }

                override fun showKeyBoard(keyBoardHeight: Int, rootViewVisibleHeight: View) {

                }
            }
        )
        // Null collect and comment lists are replaced with empty mutable ones, because the update
        // methods refill them with ?.clear() and ?.addAll, which would silently skip a null list.
        Api.getDynamicDetail(dynamicId) {
            if (it.has_many_collect == null) {
                it.has_many_collect = mutableListOf()
            }
            if (it.has_many_comment == null) {
                it.has_many_comment = mutableListOf()
            }
            dynamicDetail = it
            // The page is set up only after dynamicDetail is stored, so the first bind finds data;
            // both lists are then fetched again, each ending in its own payload rebind.
            findViewById<PageRecyclerView>(R.id.pageRecyclerView).initPage()
            updateCommentList(dynamicDetail!!)
            updateApprovalList(dynamicDetail!!)
        }
        // One item of this type, whose binder returns early while dynamicDetail is still null.
        findViewById<PageRecyclerView>(R.id.pageRecyclerView).addItem("dynamic", R.layout.item_circle_friend_dynamic, 1) { v, _, payload ->
            dynamicDetail?.also {
                if (payload == 0) {
                    Glide.with(this@DynamicDetailActivity)
                        .load(it.belongs_to_doctor?.head_pic)
                        .placeholder(R.drawable.ic_head_image_p_44)
                        .into(v.findViewById<RoundedImageView>(R.id.dynamicHeadImage))
                    v.findViewById<TextView>(R.id.dynamicTitle).text = it.belongs_to_doctor?.name
                    v.findViewById<TextView>(R.id.dynamicContent).text = it.content
                    // created_at is parsed to milliseconds and shown as a distance from now.
                    v.findViewById<TextView>(R.id.dynamicTime).text = TimeUtils.getTimeDistance(TimeUtils.string2Milliseconds(it.created_at))
                    // After putApproval succeeds, is_collect flips between 1 and 2, e.g. 1 becomes
                    // 2 and the button loses its selected state; the like list is then fetched
                    // again, which rebinds with payload 2.
                    v.findViewById<TextView>(R.id.dynamicZan).setOnClickListener { _ ->
                        Api.putApproval(it.id) { _ ->
                            it.is_collect = if (it.is_collect == 1) 2 else 1
                            updateApprovalList(it)
                        }
                    }
                    v.findViewById<TextView>(R.id.dynamicComment).setOnClickListener { _ ->

                    }
                    //动态图片
                    v.findViewById<PageRecyclerView>(R.id.dynamicImages).clearItem()
                    // Cleared before registering again, so a repeated full bind starts from an
                    // empty set; the count lambda reads full_image.size each time it is asked.
                    v.findViewById<PageRecyclerView>(R.id.dynamicImages).addItem(
                        "image2",
                        R.layout.item_image2,
                        { it.full_image.size },
                        3
                    ) { itemView, position, _ ->
                        Glide.with(this@DynamicDetailActivity)
                            .load(it.full_image[position])
                            .placeholder(R.drawable.ic_image_p_90_66)
                            .centerCrop()
                            .into(itemView.findViewById<RoundedImageView>(R.id.dynamicContentImage))
                        // Tapping an image opens the viewer on a new ArrayList of all the post's
                        // images, starting at the tapped position.
                        itemView.findViewById<RoundedImageView>(R.id.dynamicContentImage).setOnClickListener { _ ->
                            PhotoViewer.setData(arrayListOf<String>().apply { addAll(it.full_image) })
                                .setCurrentPage(position)
                                .setImgContainer(v.findViewById<PageRecyclerView>(R.id.dynamicImages))
                                .setShowImageViewInterface(object : PhotoViewer.ShowImageViewInterface {
                                    // Viewer pages use fitCenter, so the whole image shows, unlike
                                    // the centerCrop thumbnails.
                                    override fun show(iv: ImageView, url: String) {
                                        Glide.with(iv.context)
                                            .load(url)
                                            .fitCenter()
                                            .into(iv)
                                    }

                                }).start(this@DynamicDetailActivity)
                        }
                    }
                    v.findViewById<PageRecyclerView>(R.id.dynamicImages).initPage(3)
                }
                if (payload == 0 || payload == 2) {
                    // Selected only when is_collect is 1; any other value shows the post as not
                    // liked.
                    v.findViewById<TextView>(R.id.dynamicZan).isSelected = it.is_collect == 1
                    when {
                        it.has_many_collect.isNullOrEmpty() -> {
                            v.findViewById<LinearLayout>(R.id.approvalLayout).visibility = View.GONE
                            v.findViewById<View>(R.id.divider2).visibility = View.GONE
                        }
                        else -> {
                            v.findViewById<LinearLayout>(R.id.approvalLayout).visibility = View.VISIBLE
                            v.findViewById<View>(R.id.divider2).visibility = View.VISIBLE
                            // The avatars are rebuilt from has_many_collect, and the adapter is
                            // set again so the flow layout shows the new list.
                            listHeadImage.clear()
                            listHeadImage.addAll(it.has_many_collect?.map {
                                it.belongs_doctor.head_pic
                            } ?: mutableListOf())
                            v.findViewById<TagFlowLayout>(R.id.approvalFlowLayout).adapter = tagAdapter
                        }
                    }
                }
                if (payload == 0 || payload == 3) {
                    when {
                        it.has_many_comment.isNullOrEmpty() -> {
                            v.findViewById<LinearLayout>(R.id.commentLayout).visibility = View.GONE
                        }
                        else -> {
                            // This captures the list object itself; updateCommentList refills the
                            // same object, so the size lambda and position lookups see the new
                            // comments after a payload 3 rebind.
                            val comments = it.has_many_comment!!
                            v.findViewById<LinearLayout>(R.id.commentLayout).visibility = View.VISIBLE
                            v.findViewById<PageRecyclerView>(R.id.commentRecyclerView).clearItem()
                            v.findViewById<PageRecyclerView>(R.id.commentRecyclerView).addItem("comment", R.layout.item_comment, { comments.size }, 1) { itemView, position, _ ->
                                itemView.findViewById<TextView>(R.id.expandComment).visibility = View.GONE
                                // The expand control is hidden, but its click would fetch the full
                                // comment list again.
                                itemView.findViewById<TextView>(R.id.expandComment).setOnClickListener { _ ->
                                    updateCommentList(it)
                                }
                                val comment = comments[position]
                                //名称、内容
                                val name = comment.belongs_to_doctor.name
                                val content = comment.content
                                var nameAndContent: SpannableString
                                if (comment.belongs_to_reply == null) {
                                    // The span covers the name plus the colon after it, e.g. name
                                    // "Li" gives span 0 to 3 over "Li：".
                                    nameAndContent = SpannableString("$name：$content").also { span ->
                                        span.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, name.length + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                                    }
                                } else {
                                    val replyName = comment.belongs_to_reply.belongs_to_doctor.name
                                    // The text between the two names is four characters (space,
                                    // two characters, space), so the reply name starts at
                                    // name.length + 4; with "Li" and "Wang" the spans are 0 to 2
                                    // and 6 to 11, the second covering "Wang：".
                                    nameAndContent = SpannableString("$name 回复 $replyName：$content").also { span ->
                                        span.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, name.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                                        span.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), name.length + 4, name.length + 4 + replyName.length + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                                    }
                                }
                                itemView.findViewById<TextView>(R.id.commentContent).text = nameAndContent
                                // Tapping a comment makes it the reply target: the hint shows its
                                // author, p_id takes its id and the keyboard opens; closing the
                                // keyboard clears both again.
                                itemView.findViewById<TextView>(R.id.commentContent).setOnClickListener { _ ->
                                    findViewById<EditText>(R.id.inputText).hint = "@${comment.belongs_to_doctor.name}："
                                    p_id = comment.id
                                    KeyBoardUtils.openKeybord(findViewById<EditText>(R.id.inputText), this@DynamicDetailActivity)
                                }
                            }
                            v.findViewById<PageRecyclerView>(R.id.commentRecyclerView).initPage()
                        }
                    }
                }
            }
        }
    }

    /**
     * 更新点赞列表
     */
    fun updateApprovalList(dynamicDetail: DynamicDetail) {
        // Asks for page 1 with size 999999, loading the likes in a single request instead of
        // paging.
        Api.getDynamicApprovalList(dynamicDetail.id.toString(), 1, 999999) {
            // Posted before the local copy changes, carrying the activity's dynamicId so other
            // screens can refresh that post.
            RxBus.getDefault().post(Msg(Msg.MSG_DYNAMIC_UPDATE, dynamicId))
            dynamicDetail.has_many_collect_count = it.total
            // The same list object is refilled in place, so the binder's reads see the new entries
            // without replacing the list.
            dynamicDetail.has_many_collect?.clear()
            dynamicDetail.has_many_collect?.addAll(it.data)
            // Rebinds the one post item with payload 2, redrawing only the like state and avatars.
            findViewById<PageRecyclerView>(R.id.pageRecyclerView).notifyItemRangeChanged("dynamic", 1, 0, 2)
        }
    }

    /**
     * 更新评论列表
     */
    fun updateCommentList(dynamicDetail: DynamicDetail) {
        // Mirrors updateApprovalList for comments: same single large page, in-place refill and
        // update broadcast.
        Api.getDynamicCommentList(dynamicDetail.id.toString(), 1, 999999) {
            RxBus.getDefault().post(Msg(Msg.MSG_DYNAMIC_UPDATE, dynamicId))
            dynamicDetail.has_many_comment_count = it.total
            dynamicDetail.has_many_comment?.clear()
            dynamicDetail.has_many_comment?.addAll(it.data)
            // Payload 3 redraws only the comment area, re-registering the comment rows over the
            // refilled list.
            findViewById<PageRecyclerView>(R.id.pageRecyclerView).notifyItemRangeChanged("dynamic", 1, 0, 3)
        }
    }

    override fun onDestroy() {
        // The ImmersionBar state for this activity is released before super.onDestroy runs.
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }

}

/** Asks before deleting the post dynamicId; once deleted, the circle hears Msg 21 and the screen closes. */
fun BaseActivity.confirmDeleteDynamic(dynamicId: Int) {
    // The dialog is configured through its arguments bundle with type 100 and the question text.
    ConfirmDialog().apply {
        arguments = Bundle().apply {
            putInt("type", 100)
            putString("content", "您确定要删除动态吗？")
        }
        withListener { type, _ ->
            if (type == 1) {
                Api.deleteDynamic(dynamicId) {
                    ToastUtil.showToast(this@confirmDeleteDynamic, "删除动态成功")
                    RxBus.getDefault().post(Msg(Msg.MSG_DYNAMIC_DELETE, dynamicId))
                    finish()
                }
            }
        }
    }.show(supportFragmentManager, "ConfirmDialog")
}
