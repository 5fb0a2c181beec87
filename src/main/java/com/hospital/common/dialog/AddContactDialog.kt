/*
 * Shows a full-screen popup of contact actions and reports the choice through the callback as an
 * integer code, then closes itself. Tapping the background layout reports 0, the new-group option
 * 1 and the add-friend option 2, so callers can tell a plain dismissal from a choice.
 */
package com.hospital.common.dialog

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import com.hospital.common.R

class AddContactDialog(val context: Context, private val callback: (type: Int?) -> Unit) : PopupWindow(-1, -1) {

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_add_contact,null)
        contentView.findViewById<LinearLayout>(R.id.mainLayout).setOnClickListener {
            callback.invoke(0)
            dismiss()
        }
        contentView.findViewById<TextView>(R.id.newGroup).setOnClickListener {
            callback.invoke(1)
            dismiss()
        }
        contentView.findViewById<TextView>(R.id.addFriend).setOnClickListener {
            callback.invoke(2)
            dismiss()
        }
        isOutsideTouchable = false
    }
}
