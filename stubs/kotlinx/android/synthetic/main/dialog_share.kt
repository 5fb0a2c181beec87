// Stand-in for the kotlinx synthetic properties of layout dialog_share (on a Dialog).
package kotlinx.android.synthetic.main.dialog_share

import android.app.Dialog
import android.view.View
import com.hospital.common.R

val Dialog.shareToQQ: View get() = findViewById(R.id.shareToQQ)
val Dialog.shareToWX: View get() = findViewById(R.id.shareToWX)
val Dialog.shareToWXCircle: View get() = findViewById(R.id.shareToWXCircle)
val Dialog.shareToWeiBo: View get() = findViewById(R.id.shareToWeiBo)
