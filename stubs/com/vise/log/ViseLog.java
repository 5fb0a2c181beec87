// Stand-in for the ViseLog logger: writes to android.util.Log.
package com.vise.log;

import android.util.Log;

public final class ViseLog {
    /**
     * The tag is fixed here, while the real logger's tag prefix can be configured.
     */
    private static final String TAG = "ViseLog";

    public static void d(Object message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void d(String message, Object... args) {
        Log.d(TAG, args.length == 0 ? message : String.format(message, args));
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
