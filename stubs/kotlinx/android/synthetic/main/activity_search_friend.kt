// Stand-in for the kotlinx synthetic properties of layout activity_search_friend (on an Activity).
package kotlinx.android.synthetic.main.activity_search_friend

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.hospital.common.R
import com.hospital.common.customview.PageRecyclerView

/**
 * Each access calls findViewById again, unlike real synthetic properties, which cache views.
 */
val Activity.toolbarTitle: TextView get() = findViewById(R.id.toolbarTitle)
val Activity.toolbarBack: View get() = findViewById(R.id.toolbarBack)
val Activity.searchContent: EditText get() = findViewById(R.id.searchContent)
val Activity.clear: View get() = findViewById(R.id.clear)
val Activity.searchFriend: View get() = findViewById(R.id.searchFriend)
val Activity.pageRecyclerView: PageRecyclerView get() = findViewById(R.id.pageRecyclerView)
