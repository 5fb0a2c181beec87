// Stand-in for the kotlinx synthetic properties of layout layout_page_common (on an Activity).
package kotlinx.android.synthetic.main.layout_page_common

import android.app.Activity
import android.widget.TextView
import com.hospital.common.R
import com.hospital.common.customview.PageRecyclerView

val Activity.toolbarBack: TextView get() = findViewById(R.id.toolbarBack)
val Activity.toolbarTitle: TextView get() = findViewById(R.id.toolbarTitle)
val Activity.pageRecyclerView: PageRecyclerView get() = findViewById(R.id.pageRecyclerView)
