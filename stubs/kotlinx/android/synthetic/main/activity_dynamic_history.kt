// Stand-in for the kotlinx synthetic properties of layout activity_dynamic_history (on an Activity).
package kotlinx.android.synthetic.main.activity_dynamic_history

import android.app.Activity
import com.hospital.common.R
import com.hospital.common.customview.SwipePageRecyclerView

val Activity.pageRecyclerView: SwipePageRecyclerView get() = findViewById(R.id.pageRecyclerView)
