// Stands in for the payment provider that orders are handed to (outside billing): it answers whether an order was
// paid, and it answers unpaid. Only a test may put another answer in place.
package com.hospital.billing

import android.app.Activity

object PaymentProvider {
    var answer: (payType: Int, order: String) -> Boolean = { _, _ -> false }

    fun pay(activity: Activity, payType: Int, order: String, paid: (Boolean) -> Unit) = paid(answer(payType, order))
}
