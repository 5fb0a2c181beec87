// Stand-in for the kotlinx synthetic properties of layout item_contact (on its inflated View).
package kotlinx.android.synthetic.main.item_contact.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.hospital.common.R

val View.checkbox: View get() = findViewById(R.id.checkbox)
val View.unReadCount: TextView get() = findViewById(R.id.unReadCount)
val View.contactContent: TextView get() = findViewById(R.id.contactContent)
val View.contactImage: ImageView get() = findViewById(R.id.contactImage)
