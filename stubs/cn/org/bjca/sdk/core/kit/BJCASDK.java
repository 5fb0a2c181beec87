// Stand-in for the BJCA cloud-certificate kit. Its store is the app's private storage on this device, and
// it reports what that holds: no certificate until certDown downloads one through the app's flow, and no
// stamp until drawStamp sets one. Answers come back at once as JSON with "status" ("0" = done) and, for
// getUserInfo, "hasStamp". The cloud's openId for a certificate is the name-based UUID of the phone it is held
// under, the one the backend replacement keeps as the doctor's ca_openid.
package cn.org.bjca.sdk.core.kit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public final class BJCASDK {
    private static final BJCASDK INSTANCE = new BJCASDK();

    public static BJCASDK getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("bjca_ywx", Context.MODE_PRIVATE);
    }

    public String getOpenId(Context context) {
        return store(context).getString("openId", null);
    }

    public boolean existsCert(Context context) {
        return getOpenId(context) != null;
    }

    public void certDown(Activity activity, String clientId, String phone, YWXListener listener) {
        store(activity).edit().putString("openId", UUID.nameUUIDFromBytes(phone.getBytes(StandardCharsets.UTF_8)).toString()).putBoolean("hasStamp", false).apply();
        answer(listener, "0", "certificate downloaded");
    }

    public void getUserInfo(Activity activity, String clientId, YWXListener listener) {
        if (!existsCert(activity)) {
            answer(listener, "1", "no certificate on this device");
            return;
        }
        try {
            listener.callback(new JSONObject().put("status", "0").put("openId", getOpenId(activity)).put("hasStamp", store(activity).getBoolean("hasStamp", false)).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void drawStamp(Activity activity, String clientId, YWXListener listener) {
        if (!existsCert(activity)) {
            answer(listener, "1", "no certificate on this device");
            return;
        }
        store(activity).edit().putBoolean("hasStamp", true).apply();
        answer(listener, "0", "stamp set");
    }

    public void sign(Activity activity, String clientId, List<String> uniqueIds, YWXListener listener) {
        if (!existsCert(activity)) answer(listener, "1", "no certificate on this device");
        else answer(listener, "0", "signed " + uniqueIds.size());
    }

    private static void answer(YWXListener listener, String status, String message) {
        try {
            listener.callback(new JSONObject().put("status", status).put("message", message).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
