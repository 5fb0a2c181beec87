/*
 * Bottom-anchored, full-width share chooser whose four targets report through callback and then
 * dismiss: 1 for shareToQQ, 2 for shareToWX, 3 for shareToWXCircle and 4 for shareToWeiBo.
 */
package com.hospital.common.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import com.hospital.common.R
import kotlinx.android.synthetic.main.dialog_share.*

class ShareDialog(context: Context, var callback: (type: Int) -> Unit) : Dialog(context, R.style.FullScreenDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_share)

        // Gravity and width are applied to the window, so the dialog spans the screen width while
        // its height follows the content.
        window?.run {
            /**
             * 1、把底部导航栏的颜色设为白色
             */
            navigationBarColor = Color.WHITE
            /**
             * 2、下面代码会把该Dialog显示在底部
             */
            setGravity(Gravity.BOTTOM)
            attributes = attributes?.apply {
                /**
                 * 3、把Dialog的宽度设置为全屏宽度，高度自适应
                 */
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
        }

        // Each target calls callback before dismiss, so the caller gets the code while the dialog
        // is still open.
        shareToQQ.setOnClickListener {
            callback(1)
            dismiss()
        }
        shareToWX.setOnClickListener {
            callback(2)
            dismiss()
        }
        shareToWXCircle.setOnClickListener {
            callback(3)
            dismiss()
        }
        // No cancel listener is set, so closing without a choice never invokes callback, unlike
        // SelectImageDialog.
        shareToWeiBo.setOnClickListener {
            callback(4)
            dismiss()
        }
    }
}
