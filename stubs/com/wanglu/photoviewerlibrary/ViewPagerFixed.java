// Stand-in for PhotoViewer's ViewPagerFixed (com.wanglu.photoviewerlibrary): a plain ViewPager.
package com.wanglu.photoviewerlibrary;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ViewPagerFixed extends ViewPager {
    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
