package com.hospital.common.pay

import android.app.Activity
import com.hospital.billing.PaymentProvider

object PayUtils {
    /** Hands the order (data) to the payment provider; paid tells whether it was paid. */
    fun pay(activity: Activity, payType: Int, data: String, paid: (Boolean) -> Unit) =
        PaymentProvider.pay(activity, payType, data, paid)
}
