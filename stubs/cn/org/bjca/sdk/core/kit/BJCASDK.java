// Stand-in for the BJCA cloud-certificate kit. It reports what this device holds: no certificate until
// certDown downloads one through the app's flow, and no stamp until drawStamp sets one. Answers come
// back at once as JSON with "status" ("0" = done) and, for getUserInfo, "hasStamp".
package cn.org.bjca.sdk.core.kit;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

public final class BJCASDK {
    private static final BJCASDK INSTANCE = new BJCASDK();

    private String openId;
    private boolean hasStamp;

    public static BJCASDK getInstance() {
        return INSTANCE;
    }

    public String getOpenId(Context context) {
        return openId;
    }

    public boolean existsCert(Context context) {
        return openId != null;
    }

    public void certDown(Activity activity, String clientId, String phone, YWXListener listener) {
        openId = UUID.randomUUID().toString();
        hasStamp = false;
        answer(listener, "0", "certificate downloaded");
    }

    public void getUserInfo(Activity activity, String clientId, YWXListener listener) {
        if (openId == null) {
            answer(listener, "1", "no certificate on this device");
            return;
        }
        try {
            listener.callback(new JSONObject().put("status", "0").put("openId", openId).put("hasStamp", hasStamp).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void drawStamp(Activity activity, String clientId, YWXListener listener) {
        if (openId == null) {
            answer(listener, "1", "no certificate on this device");
            return;
        }
        hasStamp = true;
        answer(listener, "0", "stamp set");
    }

    public void sign(Activity activity, String clientId, List<String> uniqueIds, YWXListener listener) {
        if (openId == null) answer(listener, "1", "no certificate on this device");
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
