// Stand-in for the kotlinx synthetic properties of layout item_contact_label (on its inflated View).
package kotlinx.android.synthetic.main.item_contact_label.view

import android.view.View
import android.widget.TextView
import com.hospital.common.R

val View.contactLabel: TextView get() = findViewById(R.id.contactLabel)
