// Stand-in for the kotlinx synthetic properties of layout item_gift (on its inflated View).
package kotlinx.android.synthetic.main.item_gift.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.hospital.common.R

val View.giftName: TextView get() = findViewById(R.id.giftName)
val View.giftPrice: TextView get() = findViewById(R.id.giftPrice)
val View.giftImage: ImageView get() = findViewById(R.id.giftImage)
