// Stand-in for XLHRatingBar's IRatingView (com.example.xlhratingbar_lib): makes each star and says its look.
package com.example.xlhratingbar_lib;

import android.content.Context;
import android.widget.ImageView;

public interface IRatingView {
    /** Drawable of a star at posi in the given state. */
    int getStateRes(int posi, int state);

    /** State of the star at position for the rating. */
    int getCurrentState(float rating, int numStars, int position);

    ImageView getRatingView(Context context, int numStars, int posi);
}
