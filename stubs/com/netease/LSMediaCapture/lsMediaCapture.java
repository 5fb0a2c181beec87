// Stands in for the live-push SDK's lsMediaCapture: a camera and stream pusher with no camera and no network; it
// previews and pushes nothing.
package com.netease.LSMediaCapture;

import android.content.Context;
import android.view.View;

public class lsMediaCapture {
    public enum VideoQuality { HIGH }

    public enum StreamType { AV }

    public enum FormatType { RTMP_AND_MP4 }

    public static class LsMediaCapturePara {
        public void setContext(Context context) {
        }

        public void setMessageHandler(lsMessageHandler handler) {
        }

        public void setLogLevel(lsLogUtil.LogLevel level) {
        }

        public void setUploadLog(boolean upload) {
        }
    }

    public static class LiveStreamingPara {
        public void setStreamType(StreamType streamType) {
        }

        public void setFormatType(FormatType formatType) {
        }
    }

    public lsMediaCapture(LsMediaCapturePara para) {
    }

    /**
     * Empty in this stub: no camera opens and nothing is drawn, unlike the SDK, which previews the
     * camera on the view.
     */
    public void startVideoPreview(View view, boolean frontCamera, boolean useFilter, VideoQuality quality, boolean scale16x9) {
    }

    public void stopVideoPreview() {
    }

    public void destroyVideoPreview() {
    }

    public void initLiveStream(LiveStreamingPara para, String url) {
    }

    public void startLiveStreaming() {
    }

    public void stopLiveStreaming() {
    }

    public void uninitLsMediaCapture(boolean uninitCamera) {
    }
}
