/*
 * Base for full-screen, frameless dialog fragments that report back through a listener taking a
 * code and optional data. The back key and a cancel, including a touch outside, both invoke the
 * listener with code 0 and null. Because the field is protected, subclasses can invoke it with
 * other codes. withListener returns the dialog for chaining. isEnableImmersion decides whether the
 * immersion bar is set up in onViewCreated and torn down in onDestroy.
 */
package com.hospital.common.common

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.KeyEvent
import android.view.View
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R

abstract class BaseDialog : DialogFragment() {
    /** 监听事件:code + data */
    protected var listener: ((Int, Any?) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (isEnableImmersion()) {
            ImmersionBar.with(this).keyboardEnable(true).init()
        }

        dialog.setCanceledOnTouchOutside(true)

        dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                // Back is consumed here and calls dismiss rather than cancel, so onCancel does not
                // also report 0.
                return if (KeyEvent.KEYCODE_BACK == keyCode) {
                    listener?.invoke(0, null)
                    dismiss()
                    true
                } else {
                    false
                }
            }
        })
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        listener?.invoke(0, null)
    }

    fun withListener(listener: ((Int, Any?) -> Unit)): BaseDialog {
        this.listener = listener
        return this
    }

    override fun onDestroy() {
        if (isEnableImmersion()) {
            ImmersionBar.with(this).destroy()
        }

        super.onDestroy()
    }

    open fun isEnableImmersion(): Boolean {
        return true
    }
}
