/*
 * Bottom sheet that shows the total price and lets the user pick one of two pay options, reporting
 * the choice through listener. The payByZhiFuBao and payByWeiXin clicks switch currentPayType
 * between 1 and 2, keeping exactly one option checked. pay reports currentPayType and close
 * reports 0, and both then dismiss. onViewCreated pins the window to the bottom at full width and
 * lets outside touches close it.
 */
package com.hospital.common.dialog

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.hospital.common.R
import com.hospital.common.common.BaseDialog
import com.hospital.common.util.BarUtils
import kotlinx.android.synthetic.main.dialog_select_pay_type.view.*

class SelectPayTypeDialog : BaseDialog() {

    // 1 stands for payByZhiFuBao and 2 for payByWeiXin, so pay reports 1 if neither option is
    // clicked.
    private var currentPayType = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_select_pay_type, container, false)

        // bgNavigationBar is resized to the navigation bar height, which reserves that space
        // beneath the sheet's content.
        val bgNavigationBar = view.bgNavigationBar
        val navigationBarHeight = BarUtils.getNavigationBarHeight(view.context)
        val lp = bgNavigationBar.layoutParams
        lp.height = navigationBarHeight
        bgNavigationBar.layoutParams = lp

        // Any value type works here because the template converts it to text, but a missing
        // arguments Bundle throws.
        val totalPrice = "¥${arguments!!.get("totalPrice")}"
        view.totalPrice.text = SpannableString("金额 $totalPrice 元").apply {
            // The span starts at index 3, right after the two characters and the space before the
            // amount, and covers the whole amount. For example, 12.5 becomes "¥12.5", so indices 3
            // to 8 are coloured.
            setSpan(
                    ForegroundColorSpan(Color.parseColor("#ED0C32")),
                    3,
                    3 + totalPrice.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        view.close.setOnClickListener {
            listener?.invoke(0, null)
            dismiss()
        }
        view.payByZhiFuBao.setOnClickListener {
            // Both checked states are set by hand so the two options act as a single choice.
            view.payByZhiFuBao.isChecked = true
            view.payByWeiXin.isChecked = false
            currentPayType = 1
        }
        view.payByWeiXin.setOnClickListener {
            view.payByZhiFuBao.isChecked = false
            view.payByWeiXin.isChecked = true
            currentPayType = 2
        }
        view.pay.setOnClickListener {
            listener?.invoke(currentPayType, null)
            dismiss()
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog!!.window?.apply {
            setGravity(Gravity.BOTTOM)
            attributes = attributes?.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
            }
        }
        dialog!!.setCanceledOnTouchOutside(true)
    }

}
