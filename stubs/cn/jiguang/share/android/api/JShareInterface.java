// Stands in for JShare's JShareInterface: records what was shared to which platform.
package cn.jiguang.share.android.api;

import android.content.Context;

public class JShareInterface {
    private static String platform;
    private static ShareParams params;

    public static void init(Context context) {
        platform = null;
        params = null;
    }

    /**
     * The listener is ignored and never called, and nothing is sent; JShare itself performs the
     * share and reports its outcome through the listener.
     */
    public static void share(String name, ShareParams shareParams, PlatActionListener listener) {
        platform = name;
        params = shareParams;
    }

    public static String getSharedPlatform() {
        return platform;
    }

    public static ShareParams getSharedParams() {
        return params;
    }
}
