package com.hospital.common.activity.circle

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.bumptech.glide.Glide
import com.hospital.common.R
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.Msg
import com.hospital.common.customview.PageRecyclerView
import com.hospital.common.dialog.SelectImageDialog
import com.hospital.common.http.Api
import com.hospital.common.util.ImageUtils
import com.hospital.common.util.ToastUtil
import com.makeramen.roundedimageview.RoundedImageView
import java.io.File

/**
 * Writes a post: text and pictures from the camera or the album. The pictures are uploaded one by
 * one, the post is sent with their paths (the first is the thumbnail), then the circle reloads
 * (Msg 16) and the screen closes.
 */
class IssueDynamicActivity : BaseActivity() {
    private val files = mutableListOf<File>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_issue_dynamic)
        findViewById<TextView>(R.id.toolbarBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.toolbarTitle).text = "发表动态"
        findViewById<TextView>(R.id.toolbarSubtitle).setOnClickListener {
            val content = findViewById<EditText>(R.id.inputText).text.toString()
            if (content.isEmpty()) {
                ToastUtil.showToast(this, "内容不能为空")
            } else {
                publish(content, mutableListOf())
            }
        }
        // The picked pictures, then a last tile that adds one.
        findViewById<PageRecyclerView>(R.id.pageRecyclerView).addItem("image", R.layout.item_image2, { files.size + 1 }, 3) { v, position, _ ->
            val image = v.findViewById<RoundedImageView>(R.id.dynamicContentImage)
            Glide.with(this).load(if (position < files.size) files[position] else R.drawable.ic_shangchuan_thing).centerCrop().into(image)
            image.setOnClickListener {
                if (position == files.size) {
                    SelectImageDialog(this) {
                        when (it) {
                            1 -> ImageUtils.autoObtainCameraPermission(this)
                            2 -> ImageUtils.autoObtainStoragePermission(this)
                        }
                    }.show()
                }
            }
        }
        findViewById<PageRecyclerView>(R.id.pageRecyclerView).initPage(3)
    }

    private fun publish(content: String, urls: MutableList<String>) {
        if (urls.size < files.size) {
            Api.uploadFile(1, files[urls.size], {
                urls.add(it.url)
                publish(content, urls)
            })
            return
        }
        Api.addDynamic(content, urls, urls.firstOrNull()) {
            RxBus.getDefault().post(Msg(Msg.MSG_ISSUE_DYNAMIC_SUCCESS))
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ImageUtils.onActivityResult(this, requestCode, resultCode, data) { _, file, _ ->
            files.add(file)
            findViewById<PageRecyclerView>(R.id.pageRecyclerView).notifyDataSetChanged()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        ImageUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}
