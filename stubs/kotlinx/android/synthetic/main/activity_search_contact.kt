// Stand-in for the kotlinx synthetic properties of layout activity_search_contact (on an Activity).
package kotlinx.android.synthetic.main.activity_search_contact

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.hospital.common.R
import com.hospital.common.customview.PageRecyclerView
import com.zhy.view.flowlayout.TagFlowLayout

/**
 * Each access calls findViewById anew, unlike real synthetic properties, which cache views.
 */
val Activity.back: View get() = findViewById(R.id.back)
val Activity.searchContent: EditText get() = findViewById(R.id.searchContent)
val Activity.clear: View get() = findViewById(R.id.clear)
val Activity.toolbarSubtitle: View get() = findViewById(R.id.toolbarSubtitle)
val Activity.delete: View get() = findViewById(R.id.delete)
val Activity.mFlowLayout: TagFlowLayout get() = findViewById(R.id.mFlowLayout)
val Activity.pageRecyclerView: PageRecyclerView get() = findViewById(R.id.pageRecyclerView)
