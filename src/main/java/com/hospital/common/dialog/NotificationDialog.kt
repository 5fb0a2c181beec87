/*
 * Shows a notice dialog, filling the version label and the message from the "version_name" and
 * "content" arguments. It reports cancel as 0 and ok as 1 through the inherited listener before
 * closing.
 */
package com.hospital.common.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.hospital.common.R
import com.hospital.common.common.BaseDialog

class NotificationDialog : BaseDialog(){
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_notification,container,false)

        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            listener?.invoke(0,null)
            dismiss()
        }
        view.findViewById<TextView>(R.id.ok).setOnClickListener {
            listener?.invoke(1,null)
            dismiss()
        }
        // Adds a leading v to the version, so "2.1" is shown as v2.1.
        view.findViewById<TextView>(R.id.versionName).text = "v" + arguments?.getString("version_name")
        view.findViewById<TextView>(R.id.content).text = arguments?.getString("content")

        return view
    }
}
