/*
 * Shows a rating dialog and reports the result through the inherited listener: cancel sends 0 with
 * no value, and ok sends 1 with the last rounded star count. Either button then closes the dialog.
 */
package com.hospital.common.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.example.xlhratingbar_lib.XLHRatingBar
import com.hospital.common.R
import com.hospital.common.common.BaseDialog

class EvaluateDialog : BaseDialog(){

    /**
     * Stays 0 if the user confirms without touching the rating bar.
     */
    private var star:Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_evaluate,container,false)

        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            listener?.invoke(0,null)
            dismiss()
        }
        view.findViewById<TextView>(R.id.ok).setOnClickListener {
            listener?.invoke(1,star)
            dismiss()
        }

        // Rounds half up, so 3.5 becomes 4 and 3.4 becomes 3.
        view.findViewById<XLHRatingBar>(R.id.touchRatingView).setOnRatingChangeListener { ratingCount, _ ->
            star = (ratingCount + 0.5f).toInt()
        }

        return view
    }

}
