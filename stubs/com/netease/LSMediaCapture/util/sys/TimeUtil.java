// Stands in for the live-push SDK's TimeUtil: seconds as a clock reading.
package com.netease.LSMediaCapture.util.sys;

import java.util.Locale;

public class TimeUtil {
    /** 3725 gives "01:02:05". */
    public static String secToTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
