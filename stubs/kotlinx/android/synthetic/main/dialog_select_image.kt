// Stand-in for the kotlinx synthetic properties of layout dialog_select_image (on a Dialog).
package kotlinx.android.synthetic.main.dialog_select_image

import android.app.Dialog
import android.view.View
import com.hospital.common.R

val Dialog.cameraLayout: View get() = findViewById(R.id.cameraLayout)
val Dialog.albumLayout: View get() = findViewById(R.id.albumLayout)
