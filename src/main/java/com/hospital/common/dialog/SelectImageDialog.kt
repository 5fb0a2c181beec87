/*
 * Bottom-anchored, full-width image source chooser that reports through callback: 1 for
 * cameraLayout, 2 for albumLayout, and 0 when the dialog is cancelled.
 */
package com.hospital.common.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import com.hospital.common.R
import kotlinx.android.synthetic.main.dialog_select_image.*

class SelectImageDialog(context: Context, var callback: (type: Int) -> Unit) : Dialog(context, R.style.FullScreenDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_image)

        window?.run {
            /**
             * 1、把底部导航栏的颜色设为白色
             */
            navigationBarColor = Color.WHITE
            /**
             * 2、下面代码会把该Dialog显示在底部
             */
            setGravity(Gravity.BOTTOM)
            // Only the width is forced to the screen, while the height follows the layout's
            // content.
            attributes = attributes?.apply {
                /**
                 * 3、把Dialog的宽度设置为全屏宽度，高度自适应
                 */
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
        }

        cameraLayout.setOnClickListener {
            callback(1)
            // dismiss does not fire the cancel listener, so a tap gives one callback and never a
            // second call with 0.
            dismiss()
        }
        albumLayout.setOnClickListener {
            callback(2)
            dismiss()
        }
        // Cancelling, such as with a back press, reports 0, so the caller hears back even when
        // nothing is chosen.
        setOnCancelListener { callback(0) }
    }
}
