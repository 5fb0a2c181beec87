// Stand-in for PhotoView (com.github.chrisbanes.photoview): shows the picture as a plain ImageView, without zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public PhotoView(Context context) {
        super(context);
    }
}
