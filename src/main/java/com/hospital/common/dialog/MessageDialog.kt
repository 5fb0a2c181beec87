/*
 * Shows one message in a dialog with the FullScreenDialog style; tapping the ok view dismiss it.
 */
package com.hospital.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.hospital.common.R

/** Shows one message; the ok button closes it. */
class MessageDialog(context: Context, private val message: String) : Dialog(context, R.style.FullScreenDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_message)
        // The ids are looked up only after setContentView, so message and ok must both exist in
        // dialog_message.
        findViewById<TextView>(R.id.message).text = message
        findViewById<TextView>(R.id.ok).setOnClickListener { dismiss() }
    }
}
