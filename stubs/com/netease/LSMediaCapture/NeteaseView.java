// Stands in for the live-push SDK's preview view: a plain view the capture stand-in previews on.
package com.netease.LSMediaCapture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NeteaseView extends View {
    public NeteaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
