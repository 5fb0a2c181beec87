// Stand-in for the kotlinx synthetic properties of layout dialog_select_count (on its inflated View).
package kotlinx.android.synthetic.main.dialog_select_count.view

import android.view.View
import android.widget.TextView
import com.hospital.common.R

val View.tip: TextView get() = findViewById(R.id.tip)
val View.countMinus: View get() = findViewById(R.id.countMinus)
val View.count: TextView get() = findViewById(R.id.count)
val View.countPlus: View get() = findViewById(R.id.countPlus)
val View.balance: TextView get() = findViewById(R.id.balance)
val View.cancel: View get() = findViewById(R.id.cancel)
val View.giveAway: View get() = findViewById(R.id.giveAway)
val View.ok: View get() = findViewById(R.id.ok)
