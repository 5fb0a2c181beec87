// Stand-in for the BJCA kit's loading indicator: one progress dialog at a time.
package cn.org.bjca.sdk.core.utils;

import android.app.Activity;
import android.app.ProgressDialog;

public final class DialogUtils {
    private static ProgressDialog loading;

    private DialogUtils() {
    }

    public static void showLoading(Activity activity) {
        closeLoading();
        loading = ProgressDialog.show(activity, null, "加载中…", true, false);
    }

    public static void closeLoading() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }
}
