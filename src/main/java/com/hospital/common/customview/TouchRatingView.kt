/*
 * Supplies star views for a rating bar: each star is an ImageView with 10dp side padding, drawn
 * filled or empty by comparing its position with the rating.
 */
package com.hospital.common.customview

import android.content.Context
import android.widget.ImageView
import com.example.xlhratingbar_lib.IRatingView
import com.hospital.common.R
import com.hospital.common.util.DisplayUtils

class TouchRatingView : IRatingView {

    override fun getRatingView(context: Context, numStars: Int, posi: Int): ImageView {
        var image = ImageView(context)
        image.setPadding(DisplayUtils.dip2px(context, 10f), 0, DisplayUtils.dip2px(context, 10f), 0)
        return image
    }

    // State 2 marks a filled star, state 0 an empty one
    override fun getCurrentState(rating: Float, numStars: Int, position: Int): Int {
        // Filled only when the position is strictly below the rating, e.g. rating 3.0 fills
        // position 2 but not 3.
        return when {
            (position.toFloat() < rating) -> 2
            else -> 0
        }
    }

    override fun getStateRes(posi: Int, state: Int): Int {
        // Any other state yields resource 0.
        return when (state) {
            0 -> R.drawable.ic_xianxxing
            2 -> R.drawable.ic_chengxing
            else -> 0
        }
    }

}
