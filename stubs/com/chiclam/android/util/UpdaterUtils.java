// Stands in for the chiclam updater's UpdaterUtils: the id of the app's last system download, kept in preferences.
package com.chiclam.android.util;

import android.content.Context;

public class UpdaterUtils {
    private static final String PREFS = "chiclam_updater";

    public static long getLocalDownloadId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("download_id", -1L);
    }

    public static void saveDownloadId(Context context, long id) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("download_id", id).apply();
    }
}
