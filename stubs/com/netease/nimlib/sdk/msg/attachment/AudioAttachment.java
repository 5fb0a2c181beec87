// Stands in for NetEase IM's AudioAttachment: a recorded audio file with its length in milliseconds.
package com.netease.nimlib.sdk.msg.attachment;

import android.net.Uri;

import org.json.JSONObject;

import java.io.File;

public class AudioAttachment implements MsgAttachment {
    private final String path;
    private final String url;
    private final long duration;

    public AudioAttachment(File file, long duration) {
        this.path = file.getAbsolutePath();
        // Local file URL at once, where the real SDK's getUrl gives the uploaded file's server
        // address.
        this.url = Uri.fromFile(file).toString();
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public String toJson(boolean send) {
        try {
            return new JSONObject().put("path", path).put("url", url).put("dur", duration).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
