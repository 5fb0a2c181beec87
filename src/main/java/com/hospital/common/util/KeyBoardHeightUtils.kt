/*
 * Detects the soft keyboard by comparing the window's visible frame with the root view height on
 * every global layout pass. It then reports show or hide through KeyBoardHeightListener. The
 * constructor needs setContentView to have run already, since it takes the content view's first
 * child and registers the layout listener on it. It also makes taps on the content view hide the
 * keyboard. usableHeightPrevious makes callbacks fire only when the visible height changes.
 * removeKeyboardHeightListener must be called before the activity is destroyed.
 */
package com.hospital.common.util

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout

class KeyBoardHeightUtils(
    private val activity: Activity,
    private val keyBoardHeightListener: KeyBoardHeightListener
) {
    /**
     * Starts at 0, so the first layout pass with a real height always fires a callback.
     */
    private var usableHeightPrevious: Int = 0
    private var statusHeight: Int = 0
    private val mChildOfContent: View

    private val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            possiblyResizeChildOfContent()
        }
    }

    init {
        // Subtracted from the reported keyboard height.
        this.statusHeight = BarUtils.getStatusBarHeight(activity)
        val content = activity.findViewById<View>(android.R.id.content) as FrameLayout
        // Requires the content FrameLayout to already hold a child.
        this.mChildOfContent = content.getChildAt(0)
        this.mChildOfContent.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        content.setOnClickListener { KeyBoardUtils.hideInputForce(activity) }
    }

    private fun possiblyResizeChildOfContent() {
        val usableHeightNow = computeUsableHeight()
        if (usableHeightNow != usableHeightPrevious) {
            val rootView = mChildOfContent.rootView
            val usableHeightSansKeyboard = rootView.height
            val heightDifference = usableHeightSansKeyboard - usableHeightNow
            // The keyboard counts as shown when more than a quarter of the root height is covered.
            // For example, root 2000 and visible 1200 gives a difference of 800, which is more
            // than 500, so the height reported is 800 minus statusHeight. Visible 1940 gives 60,
            // which reports hide with 0.
            if (heightDifference > usableHeightSansKeyboard / 4) {
                // keyboard probably just became visible
                keyBoardHeightListener.showKeyBoard(heightDifference - statusHeight, mChildOfContent)
            } else {
                // keyboard probably just became hidden
                keyBoardHeightListener.hideKeyBoard(0, mChildOfContent)
            }
            // Re-lays out the content after the listener has had a chance to change it.
            mChildOfContent.requestLayout()
            usableHeightPrevious = usableHeightNow
        }
    }

    interface KeyBoardHeightListener {
        fun showKeyBoard(height: Int, contentView: View)
        fun hideKeyBoard(height: Int, contentView: View)
    }

    /**
     * 　【重要】在Activity的onDestroy时（调用super.onDestroy()之前）取消注册监听器！！！！！！！！！！！！！
     */
    fun removeKeyboardHeightListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Before Jelly Bean only the older removal method exists.
            mChildOfContent.viewTreeObserver.removeGlobalOnLayoutListener(globalLayoutListener)
        } else {
            mChildOfContent.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    /**
     * 获取content高度(去掉标题栏后的屏幕高度)
     */
    private fun computeUsableHeight(): Int {
        val r = Rect()
        mChildOfContent.getWindowVisibleDisplayFrame(r)
        // Visible frame height, which shrinks while the keyboard covers the window.
        return r.bottom - r.top
    }

}
