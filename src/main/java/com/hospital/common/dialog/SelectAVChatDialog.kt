/*
 * Presents a bottom dialog for choosing a video or audio call and reports the choice through the
 * callback: 0 for cancel, 1 for video and 2 for audio, each followed by dismissal.
 */
package com.hospital.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import com.hospital.common.R

class SelectAVChatDialog(context: Context, var callback: (type: Int?) -> Unit) : Dialog(context,R.style.FullScreenDialog){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_avchat)
        // The window attributes are adjusted after the content is set, so the dialog spans the
        // full width, sits at the bottom and is only as tall as its content. Without a window the
        // default placement is kept.
        val window = window
        if (window != null){
            window.setGravity(Gravity.BOTTOM)
            val windowParams = window.attributes
            windowParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            windowParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.attributes = windowParams
        }

        findViewById<TextView>(R.id.cancel).setOnClickListener {
            callback.invoke(0)
            dismiss()
        }
        findViewById<TextView>(R.id.videoChat).setOnClickListener {
            callback.invoke(1)
            dismiss()
        }
        findViewById<TextView>(R.id.audioChat).setOnClickListener {
            callback.invoke(2)
            dismiss()
        }
    }
}
