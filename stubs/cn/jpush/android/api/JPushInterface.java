// Stands in for JPush's JPushInterface: records the alias and tags the app sets, and hands a
// notification that a run delivers to the app's receiver, as the push service would.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import java.util.Set;

public class JPushInterface {
    /** The action the app's JPushMessageReceiver is registered for. */
    public static final String ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    private static Context context;
    private static String alias;
    private static Set<String> tags;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void setAlias(Context ctx, int sequence, String value) {
        alias = value;
    }

    public static void deleteAlias(Context ctx, int sequence) {
        alias = null;
    }

    public static void setTags(Context ctx, int sequence, Set<String> value) {
        tags = value;
    }

    public static void cleanTags(Context ctx, int sequence) {
        tags = null;
    }

    public static String getAlias() {
        return alias;
    }

    public static Set<String> getTags() {
        return tags;
    }

    /** Delivers a notification to the app's receiver: arrived, or opened by the user. */
    public static void deliver(NotificationMessage message, boolean opened) {
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        intent.putExtra("message", message).putExtra("opened", opened);
        context.sendBroadcast(intent);
    }
}
