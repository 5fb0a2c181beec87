package com.hospital.common.customview

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

/** A column of index letters; touching one reports it, lifting the finger reports none. */
class SideBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface OnChooseLetterChangedListener {
        fun onChooseLetter(s: String)
        fun onNoChooseLetter()
    }

    private val letters = listOf("↑", "☆") + ('A'..'Z').map { it.toString() } + "#"
    private var listener: OnChooseLetterChangedListener? = null
    private var chosen = -1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#666666")
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics)
    }

    fun setOnTouchingLetterChangedListener(listener: OnChooseLetterChangedListener) {
        this.listener = listener
    }

    override fun onDraw(canvas: android.graphics.Canvas) {
        val cell = height.toFloat() / letters.size
        letters.forEachIndexed { i, s -> canvas.drawText(s, width / 2f, cell * (i + 0.7f), paint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            chosen = -1
            listener?.onNoChooseLetter()
        } else {
            val index = (event.y / height * letters.size).toInt().coerceIn(0, letters.size - 1)
            if (index != chosen) {
                chosen = index
                listener?.onChooseLetter(letters[index])
            }
        }
        return true
    }
}
