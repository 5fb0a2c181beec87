// Stand-in for the kotlinx synthetic properties of layout activity_test (on an Activity).
package kotlinx.android.synthetic.main.activity_test

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import com.hospital.common.R

/**
 * Each access repeats findViewById, while real synthetic properties cache each view per activity.
 */
val Activity.rgVersion: RadioGroup get() = findViewById(R.id.rgVersion)
val Activity.webUrl: EditText get() = findViewById(R.id.webUrl)
val Activity.interfaceUrl: EditText get() = findViewById(R.id.interfaceUrl)
val Activity.webLayout: View get() = findViewById(R.id.webLayout)
val Activity.interfaceLayout: View get() = findViewById(R.id.interfaceLayout)
val Activity.saveUrl: View get() = findViewById(R.id.saveUrl)
val Activity.testButton: View get() = findViewById(R.id.testButton)
val Activity.sendButton: CompoundButton get() = findViewById(R.id.sendButton)
