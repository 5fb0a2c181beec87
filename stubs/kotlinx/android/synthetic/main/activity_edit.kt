// Stand-in for the kotlinx synthetic properties of layout activity_edit (on an Activity).
package kotlinx.android.synthetic.main.activity_edit

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.hospital.common.R

val Activity.toolbarBack: View get() = findViewById(R.id.toolbarBack)
val Activity.toolbarTitle: TextView get() = findViewById(R.id.toolbarTitle)
val Activity.toolbarSubtitle: TextView get() = findViewById(R.id.toolbarSubtitle)
val Activity.inputText: EditText get() = findViewById(R.id.inputText)
