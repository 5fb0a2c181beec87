// Stand-in for the kotlinx synthetic properties of layout dialog_select_pay_type (on its inflated View).
package kotlinx.android.synthetic.main.dialog_select_pay_type.view

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.hospital.common.R

val View.bgNavigationBar: View get() = findViewById(R.id.bgNavigationBar)
val View.totalPrice: TextView get() = findViewById(R.id.totalPrice)
val View.close: View get() = findViewById(R.id.close)
val View.payByZhiFuBao: RadioButton get() = findViewById(R.id.payByZhiFuBao)
val View.payByWeiXin: RadioButton get() = findViewById(R.id.payByWeiXin)
val View.pay: View get() = findViewById(R.id.pay)
