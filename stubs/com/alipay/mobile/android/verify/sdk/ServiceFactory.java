// Stand-in for the Alipay identity-verification SDK, an identity service. startService hands the
// verification page (the request's "url") to whatever app on the device views it and answers
// resultStatus "9001": the user is verifying elsewhere, and the app asks its server for the outcome
// when it comes back.
package com.alipay.mobile.android.verify.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.android.verify.sdk.interfaces.ICallback;

import java.util.Collections;

public final class ServiceFactory {
    private static final String PENDING = "9001";

    private ServiceFactory() {
    }

    public static ServiceFactory build() {
        return new ServiceFactory();
    }

    /** The kind of verification this device offers: a face check. */
    public String getBizCode(Context context) {
        return "FACE";
    }

    public void startService(Activity activity, JSONObject request, ICallback callback) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(request.getString("url"))));
        callback.onResponse(Collections.singletonMap("resultStatus", PENDING));
    }
}
