// Stands in for NetEase IM's ImageAttachment: an image file, kept where it is and read through a file URL.
package com.netease.nimlib.sdk.msg.attachment;

import android.net.Uri;

import org.json.JSONObject;

import java.io.File;

public class ImageAttachment implements MsgAttachment {
    private final String path;
    private final String url;
    private final String displayName;

    public ImageAttachment(File file, String displayName) {
        this.path = file.getAbsolutePath();
        // The real SDK's getUrl instead gives the server address of the uploaded image.
        this.url = Uri.fromFile(file).toString();
        this.displayName = displayName;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toJson(boolean send) {
        try {
            return new JSONObject().put("path", path).put("url", url).put("name", displayName).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
