// Stand-in for the kotlinx synthetic properties of layout activity_contact_list (on an Activity).
package kotlinx.android.synthetic.main.activity_contact_list

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.hospital.common.R
import com.hospital.common.customview.SideBar

/**
 * Each property calls findViewById on every access, while real synthetic properties cache the view
 * per activity.
 */
val Activity.toolbarBack: View get() = findViewById(R.id.toolbarBack)
val Activity.toolbarTitle: TextView get() = findViewById(R.id.toolbarTitle)
val Activity.toolbarLayout: View get() = findViewById(R.id.toolbarLayout)
val Activity.addContact: View get() = findViewById(R.id.addContact)
val Activity.searchContact: View get() = findViewById(R.id.searchContact)
val Activity.insure: View get() = findViewById(R.id.insure)
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.sideBar: SideBar get() = findViewById(R.id.sideBar)
val Activity.latterHint: TextView get() = findViewById(R.id.latterHint)
