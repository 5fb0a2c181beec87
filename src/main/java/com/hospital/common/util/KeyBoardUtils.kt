/*
 * Shows or hides the soft keyboard through the InputMethodManager service.
 */
package com.hospital.common.util

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyBoardUtils {
    private fun imm(context: Context) = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    fun openKeybord(editText: EditText, context: Context) {
        // Focus comes first because the keyboard is shown for the focused view.
        editText.requestFocus()
        imm(context).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    fun closeKeybord(editText: EditText, context: Context) {
        imm(context).hideSoftInputFromWindow(editText.windowToken, 0)
    }

    fun hideInputForce(activity: Activity) {
        // Does nothing when no view in the activity has focus, because the window token comes from
        // that view.
        activity.currentFocus?.let { imm(activity).hideSoftInputFromWindow(it.windowToken, 0) }
    }
}
