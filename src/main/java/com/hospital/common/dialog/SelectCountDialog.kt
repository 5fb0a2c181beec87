/*
 * Shows a count picker whose tip text always shows price times currentCount, with the count kept
 * between 1 and 9999. When AppManager.appType is 2, it also loads the balance through
 * Api.getDoctorInfo into accountBalance. Cancel reports action 0 with no count. giveAway and ok
 * both go through countSelect, which reports action 1 or 2 with the count, and every button
 * dismisses afterwards.
 */
package com.hospital.common.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.common.BaseDialog
import com.hospital.common.http.Api
import kotlinx.android.synthetic.main.dialog_select_count.view.*

class SelectCountDialog : BaseDialog() {

    private var price = 0.0
    // Starts at 1, matching the floor that countMinus enforces, so the first tip already shows one
    // unit's price.
    private var currentCount = 1 // 当前的数量
    private var accountBalance = 0.0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_select_count, container, false)
        // arguments must be set before the dialog is shown, because a missing Bundle throws here.
        price = arguments!!.getDouble("price")

        view.tip.text = "您确定花费¥${price * currentCount}支持医师吗？"
        view.countMinus.setOnClickListener {
            if (currentCount > 1) {
                currentCount--
                view.count.text = "$currentCount"
                view.tip.text = "您确定花费¥${price * currentCount}支持医师吗？"
            }
        }
        view.countPlus.setOnClickListener {
            if (currentCount < 9999) {
                currentCount++
                view.count.text = "$currentCount"
                view.tip.text = "您确定花费¥${price * currentCount}支持医师吗？"
            }
        }

        // appType 为 2 时显示余额
        if (AppManager.appType == 2) {
            view.balance.visibility = View.VISIBLE
            view.balance.text = "余额："
            // Until this callback runs, accountBalance stays 0.0, so countSelect treats any
            // positive total as more than the balance.
            Api.getDoctorInfo({
                view.balance.text = "余额：${it.balance}"
                accountBalance = it.balance
            })
        } else {
            view.balance.visibility = View.GONE
        }
        view.cancel.setOnClickListener {
            /**
             * 0，取消
             * 1，赠送钻石
             * 2，支持医师
             */
            listener?.invoke(0, null)
            dismiss()
        }
        // giveAway and ok behave the same way: countSelect picks the action and the dialog then
        // closes.
        view.giveAway.setOnClickListener {
            countSelect()
            dismiss()
        }
        view.ok.setOnClickListener {
            countSelect()
            dismiss()
        }
        return view
    }

    private fun countSelect() {
        /**
         * 0，取消
         * 1，赠送钻石
         * 2，支持医师
         */
        val action = 1
        // appType 1 always gets action 1. Otherwise action 2 is sent only when the balance covers
        // the total. For example, price 2.5 and count 3 give 7.5, so a balance of 5.0 sends action
        // 1 and 10.0 sends action 2.
        if (AppManager.appType == 1) {
            listener?.invoke(action, currentCount)
        } else {
            if (accountBalance < currentCount * price) {

                listener?.invoke(action, currentCount)
            } else {
                /**
                 * 0，取消
                 * 1，赠送钻石
                 * 2，支持医师
                 */
                listener?.invoke(2, currentCount)
            }
        }
    }

}
