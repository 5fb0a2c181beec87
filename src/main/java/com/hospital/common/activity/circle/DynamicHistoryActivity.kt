/*
 * Shows one doctor's posts as a paged timeline with three stacked sections: a header with name,
 * avatar and cover image, a one-row empty-state message, and the list of posts. The lower two
 * sections are registered on the paging view with lambdas that read noDataSize and the size of
 * listDynamicDetail, so those two fields drive what they show. Profile data arrives from a
 * separate request that fills doctorBackgroundInfo and re-binds the header. Each paging callback
 * advances page and calls updateDynamicList, which replaces or appends to the list and refreshes
 * the view.
 */
package com.hospital.common.activity.circle

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.LoginManager
import com.hospital.common.customview.SwipePageRecyclerView
import com.hospital.common.dialog.ShowImageListDialog
import com.hospital.common.entry.DoctorBackgroundInfo
import com.hospital.common.entry.DynamicDetail
import com.hospital.common.entry.ImageItem
import com.hospital.common.http.Api
import com.hospital.common.util.ScreenUtils
import com.hospital.common.util.TimeUtils
import com.makeramen.roundedimageview.RoundedImageView
import kotlinx.android.synthetic.main.activity_dynamic_history.*
import java.text.SimpleDateFormat
import java.util.Locale

class DynamicHistoryActivity : BaseActivity() {


    /**
     * Read lazily, because the intent is only available once the activity exists. A missing extra
     * yields 0.
     */
    private val doctorId by lazy { intent.getIntExtra("doctorId", 0) }
    /**
     * Decides what a tap on a post does: friends open a detail screen, everyone else gets an image
     * viewer.
     */
    private val isMyFriend by lazy { intent.getBooleanExtra("isMyFriend", false) }
    private val listDynamicDetail = mutableListOf<DynamicDetail>()
    /**
     * Starts at 0 and is incremented before every fetch, so the first request asks for page 1.
     */
    private var page = 0
    private var doctorBackgroundInfo: DoctorBackgroundInfo? = null
    /**
     * Either 0 or 1. It is 1 only when nothing has been loaded and the server returned no posts.
     */
    private var noDataSize = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dynamic_history)
        findViewById<TextView>(R.id.toolbarBack).setOnClickListener {
            finish()
        }
        ImmersionBar.with(this)
            .navigationBarColor(R.color.colorWhite)
            .keyboardEnable(true).init()
        pageRecyclerView.addItem("dynamic_head", R.layout.item_dynamic_head, 1) { v, _, _ ->

            val userName = v.findViewById<TextView>(R.id.userName)
            // The header may be bound before the profile request returns, so these null-safe reads
            // leave the name empty and the images on their placeholders until then.
            userName.text = doctorBackgroundInfo?.name
            Glide.with(this)
                .load(doctorBackgroundInfo?.head_pic)
                .placeholder(R.drawable.ic_head_image_p_44)
                .into(v.findViewById<RoundedImageView>(R.id.headImage))
            v.findViewById<ImageView>(R.id.icBackBtn).setOnClickListener {
                finish()
            }
            Glide.with(this)
                .load(doctorBackgroundInfo?.has_one_detail?.friend_image)
                .placeholder(R.mipmap.gerenxinxi_bg)
                .into(v.findViewById<ImageView>(R.id.dynamicHeadBgImage))

        }

        //没有数据
        pageRecyclerView.addItem(
            "item_no_data",
            R.layout.item_no_data,
            { noDataSize },
            1
        ) { v, _, _ ->
            val tv = v.findViewById<TextView>(R.id.noData)//中间文案
            tv.text = "暂无动态"
            val layoutParams = v.layoutParams
            layoutParams.height = ScreenUtils.dip2px(this, 400f)
            v.layoutParams = layoutParams
        }


        pageRecyclerView.addItem("dynamic", R.layout.item_dynamic, {
            listDynamicDetail.size
        }, 1) { v, position, _ ->
            val bean = listDynamicDetail[position]
            //多图
            if (bean.full_image.isNullOrEmpty()) {
                // Posts without full-size images hide the thumbnail slot. Otherwise the smaller
                // thumbnail URL is loaded, not the full image.
                v.findViewById<RoundedImageView>(R.id.dynamicImages).visibility = View.GONE
            } else {
                v.findViewById<RoundedImageView>(R.id.dynamicImages).visibility = View.VISIBLE
                Glide.with(this)
                    .load(bean.full_trumb_image)
                    .placeholder(R.drawable.ic_image_p_52)
                    .into(v.findViewById<RoundedImageView>(R.id.dynamicImages))
            }

            v.findViewById<TextView>(R.id.dynamicContent).text = bean.content

            val milliseconds = TimeUtils.string2Milliseconds(bean.created_at)
            // Formats only the four-digit year and appends the Chinese year character, so 2023 is
            // shown as "2023年".
            v.findViewById<TextView>(R.id.year).text = "${TimeUtils.milliseconds2String(milliseconds, SimpleDateFormat("yyyy", Locale.CHINA))}年"

            v.findViewById<TextView>(R.id.monthAndDay).text =
                TimeUtils.getSimpleChatTime(milliseconds)
            v.setOnClickListener {
                if (isMyFriend) {
                    startActivity(Intent(
                            this,
                            if (bean.full_image.isNullOrEmpty())
                                DynamicDetailActivity::class.java
                            else DynamicImageDetailActivity::class.java
                        ).apply {
                            putExtra("dynamicId", bean.id)
                            // The detail screen is told the post is the user's own when the viewed
                            // doctor id equals the logged-in id.
                            putExtra("isMy", doctorId == LoginManager.api_id)
                        }
                    )
                } else {
                    // Copies every full-size URL into ImageItem entries, and the dialog opens at
                    // index 0.
                    val urls = ArrayList<String>()
                    for (url in bean.full_image) {
                        urls.add(url)
                    }
                    ShowImageListDialog(this,
                        2,
                        urls.mapTo(
                            mutableListOf()
                        ) { ImageItem("", null, it, 0) }, 0) { _, _ -> }.show()
                }
            }
            // Year and date labels are grouped by comparing each post with the one above it. For
            // example, two posts on the same day show the date only on the first. The year uses
            // GONE, but the date uses INVISIBLE so its column keeps its width.
            if (position > 0) {
                val milliseconds2 =
                    TimeUtils.string2Milliseconds(listDynamicDetail[position - 1].created_at)
                if (TimeUtils.isSameYear(milliseconds, milliseconds2)) {
                    // 与上一条同一年则隐藏年份
                    v.findViewById<TextView>(R.id.year).visibility = View.GONE
                } else {
                    v.findViewById<TextView>(R.id.year).visibility = View.VISIBLE
                }
                if (TimeUtils.isSameDay(milliseconds, milliseconds2)) {
                    // 与上一条同一天则隐藏日期
                    v.findViewById<TextView>(R.id.monthAndDay).visibility = View.INVISIBLE
                } else {
                    v.findViewById<TextView>(R.id.monthAndDay).visibility = View.VISIBLE
                }
            } else {
                // 第一条总是显示日期和年份
                v.findViewById<TextView>(R.id.monthAndDay).visibility = View.VISIBLE
                v.findViewById<TextView>(R.id.year).visibility = View.VISIBLE
            }

        }


        Api.getMyBackgroundImage(doctorId) {
            doctorBackgroundInfo = it
            // Re-binds the header once the profile arrives, so the name and both images are
            // loaded.
            pageRecyclerView.notifyItemRangeChanged("dynamic_head", 1, 0, 1)

        }
        pageRecyclerView.initPage(-1, null) {
            page++
            updateDynamicList()
        }
    }

    /*默认一页二十个数据*/
    private fun updateDynamicList() {
        Api.getDynamicList(
            doctorId.toString(), page, 20
        ) {
            // The emptiness check uses the list as it stood before this response. Only a first
            // load that returns no posts turns on the empty-state row.
            noDataSize = if (listDynamicDetail.isEmpty()) {
                if (it.data.isNullOrEmpty()) 1 else 0
            } else 0
            // Paging stays enabled only when the server total is above one page of 20. For
            // example, a total of 35 enables it, while 20 does not.
            pageRecyclerView.setLoadMoreEnable(it.total > 20)
            // Page 1 replaces the list and ends the refresh. Later pages append instead.
            if (page == 1) {
                pageRecyclerView.complete()
                listDynamicDetail.clear()
                listDynamicDetail.addAll(it.data)
                pageRecyclerView.notifyDataSetChanged()
            } else {
                listDynamicDetail.addAll(it.data)
                // Once the loaded count reaches the server total, paging stops. For example, a
                // total of 35 reaches 20 + 15 = 35 on page 2.
                if (listDynamicDetail.size >= it.total) {
                    pageRecyclerView.onNoMore("")
                    pageRecyclerView.notifyDataSetChanged()
                } else {
                    pageRecyclerView.stopLoadingMore()
                    pageRecyclerView.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onDestroy() {
        // Releases the immersive bar state bound to this activity before the base class tears
        // down.
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }


}
