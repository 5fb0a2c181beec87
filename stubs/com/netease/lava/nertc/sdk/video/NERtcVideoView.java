// Stands in for NERtc's NERtcVideoView: a renderer view; it holds a line naming the stream it shows instead of pixels.
package com.netease.lava.nertc.sdk.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NERtcVideoView extends View {
    private String showing;

    public NERtcVideoView(Context context) {
        super(context);
    }

    public NERtcVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** "front camera", "back camera", "user <uid>", or null when nothing is shown. */
    public String getShowing() {
        return showing;
    }

    public void show(String stream) {
        showing = stream;
    }
}
