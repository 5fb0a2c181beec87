/*
 * Builds a two-button confirmation dialog whose message and button labels come from a preset
 * picked by the "type" argument. It reports the press through the inherited listener, 0 for cancel
 * and 1 for ok, and then closes. Type 100 shows caller-supplied text from the "content" argument
 * instead of a preset.
 */
package com.hospital.common.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.hospital.common.R
import com.hospital.common.common.BaseDialog

class ConfirmDialog : BaseDialog(){
    private var type: Int = -1
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_confirm,container,false)
        // A missing arguments bundle gives 0, and getInt also returns 0 for an absent key, so by
        // default the abandon-consultation prompt is shown. Type -1 is reached only when a caller
        // passes it explicitly.
        type = arguments?.getInt("type") ?: 0

        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            listener?.invoke(0,null)
            dismiss()
        }
        view.findViewById<TextView>(R.id.ok).setOnClickListener {
            listener?.invoke(1,null)
            dismiss()
        }
        // Type -1 and any value without a branch keep the texts from the layout unchanged.
        when(type){
            -1->{

            }
            0->{
                view.findViewById<TextView>(R.id.content).text = "您确定要放弃此次咨询吗？"
                view.findViewById<TextView>(R.id.cancel).text = "继续回答"
                view.findViewById<TextView>(R.id.ok).text = "确认结束"
            }
            1->{
                view.findViewById<TextView>(R.id.content).text = "您确定要结束此次咨询吗？"
                view.findViewById<TextView>(R.id.cancel).text = "继续回答"
                view.findViewById<TextView>(R.id.ok).text = "确认申请"
            }
            2->{
                view.findViewById<TextView>(R.id.content).text = "为了保证您正常使用,请在设置中允许以下权限:存储,位置,电话,麦克风,摄像头"
                view.findViewById<TextView>(R.id.cancel).text = "取消"
                view.findViewById<TextView>(R.id.ok).text = "去设置"
            }
            3->{
                view.findViewById<TextView>(R.id.content).text = "您确定要结束此次会诊吗？"
                view.findViewById<TextView>(R.id.cancel).text = "取消"
                view.findViewById<TextView>(R.id.ok).text = "确定"
            }
            4->{
                view.findViewById<TextView>(R.id.content).text = "您确定要结束此次查房吗？"
                view.findViewById<TextView>(R.id.cancel).text = "取消"
                view.findViewById<TextView>(R.id.ok).text = "确定"
            }
            // Only the message is custom here; the button labels stay fixed.
            100->{
                view.findViewById<TextView>(R.id.content).text = arguments?.getString("content")
                view.findViewById<TextView>(R.id.cancel).text = "取消"
                view.findViewById<TextView>(R.id.ok).text = "确定"
            }
        }

        return view
    }

    override fun isEnableImmersion(): Boolean {
        return false
    }

}
