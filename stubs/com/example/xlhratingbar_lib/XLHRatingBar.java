// Stand-in for XLHRatingBar (com.example.xlhratingbar_lib): a row of numStars star views made by the
// IRatingView named in ratingViewClass; tapping the n-th star sets the rating to n and reports it.
package com.example.xlhratingbar_lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hospital.common.R;

public class XLHRatingBar extends LinearLayout {

    public interface OnRatingChangeListener {
        void onChange(float rating, int numStars);
    }

    private final int numStars;
    private final IRatingView ratingView;
    private float rating;
    private OnRatingChangeListener listener;

    public XLHRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.XLHRatingBar);
        numStars = a.getInt(R.styleable.XLHRatingBar_numStars, 5);
        rating = a.getFloat(R.styleable.XLHRatingBar_rating, 0);
        String className = a.getString(R.styleable.XLHRatingBar_ratingViewClass);
        a.recycle();
        try {
            ratingView = (IRatingView) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("ratingViewClass " + className, e);
        }
        for (int i = 0; i < numStars; i++) {
            final int stars = i + 1;
            ImageView star = ratingView.getRatingView(context, numStars, i);
            star.setOnClickListener(v -> {
                rating = stars;
                showRating();
                if (listener != null) listener.onChange(rating, numStars);
            });
            addView(star);
        }
        showRating();
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    private void showRating() {
        for (int i = 0; i < numStars; i++) {
            ((ImageView) getChildAt(i)).setImageResource(ratingView.getStateRes(i, ratingView.getCurrentState(rating, numStars, i)));
        }
    }
}
