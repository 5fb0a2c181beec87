package com.hospital.common.activity.circle

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.hospital.common.R
import com.hospital.common.common.BaseActivity
import com.hospital.common.customview.PageRecyclerView
import com.hospital.common.entry.DynamicDetail
import com.hospital.common.http.Api
import com.hospital.common.util.TimeUtils
import com.makeramen.roundedimageview.RoundedImageView

/**
 * A post with pictures: its text and time, then the pictures one under another. The writer's own
 * post (isMy) can be deleted, which the circle hears as Msg 21.
 */
class DynamicImageDetailActivity : BaseActivity() {
    private var dynamicDetail: DynamicDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dynamic_image_detail)
        val dynamicId = intent.getIntExtra("dynamicId", 0)
        findViewById<TextView>(R.id.toolbarBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.toolbarTitle).text = "详情"
        findViewById<TextView>(R.id.toolbarSubtitle).visibility = if (intent.getBooleanExtra("isMy", false)) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.toolbarSubtitle).setOnClickListener { confirmDeleteDynamic(dynamicId) }
        val images = findViewById<PageRecyclerView>(R.id.dynamicImages)
        images.addItem("image", R.layout.item_image2, { dynamicDetail?.full_image?.size ?: 0 }) { v, position, _ ->
            Glide.with(this).load(dynamicDetail!!.full_image[position]).placeholder(R.drawable.ic_image_p_90_66).fitCenter()
                .into(v.findViewById<RoundedImageView>(R.id.dynamicContentImage))
        }
        images.initPage()
        Api.getDynamicDetail(dynamicId) {
            dynamicDetail = it
            findViewById<TextView>(R.id.dynamicContent).text = it.content
            findViewById<TextView>(R.id.dynamicTime).text = TimeUtils.getTimeDistance(TimeUtils.string2Milliseconds(it.created_at))
            images.notifyDataSetChanged()
        }
    }
}
