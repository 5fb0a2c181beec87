// Stand-in for the BJCA signet SDK's entry point. The key store is the app's private storage on this
// device: it holds no certificate until one is registered (with the QR code the CA issued) or recovered
// through the app's flow, and it answers each request from what it holds. Callbacks come back at once.
package cn.org.bjca.signet.component.core.activity;

import android.content.Context;
import android.content.SharedPreferences;

import cn.org.bjca.signet.component.core.bean.results.FindBackUserResult;
import cn.org.bjca.signet.component.core.bean.results.RegisterResult;
import cn.org.bjca.signet.component.core.bean.results.SignDataResult;
import cn.org.bjca.signet.component.core.bean.results.UserStateResult;
import cn.org.bjca.signet.component.core.callback.CheckStateCallBack;
import cn.org.bjca.signet.component.core.callback.FindBackUserCallBack;
import cn.org.bjca.signet.component.core.callback.RegisterCallBack;
import cn.org.bjca.signet.component.core.callback.SignDataCallBack;

public final class SignetCoreApi {
    static final String OK = "0x00000000";
    /** The device holds no key for the user. */
    static final String NO_KEY = "0x81200003";
    static final String BAD_INPUT = "0x81200001";

    private SignetCoreApi() {
    }

    /** Keeps what the certificate on this device was issued for (a QR code or an ID card). */
    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("bjca_signet", Context.MODE_PRIVATE);
    }

    private static boolean holdsCertificate(Context context) {
        return store(context).contains("certificate");
    }

    public static void useCoreFunc(CheckStateCallBack callBack) {
        callBack.onCheckKeyStateResult(new UserStateResult(holdsCertificate(callBack.activity) ? OK : NO_KEY));
    }

    public static void useCoreFunc(RegisterCallBack callBack) {
        if (callBack.qrCode == null || callBack.qrCode.isEmpty()) {
            callBack.onRegisterResult(new RegisterResult(BAD_INPUT));
            return;
        }
        store(callBack.activity).edit().putString("certificate", callBack.qrCode).apply();
        callBack.onRegisterResult(new RegisterResult(OK));
    }

    public static void useCoreFunc(FindBackUserCallBack callBack) {
        if (callBack.idCard == null || callBack.idCard.isEmpty()) {
            callBack.onFindBackResult(new FindBackUserResult(BAD_INPUT));
            return;
        }
        store(callBack.activity).edit().putString("certificate", callBack.idCard).apply();
        callBack.onFindBackResult(new FindBackUserResult(OK));
    }

    public static void useCoreFunc(SignDataCallBack callBack) {
        callBack.onSignDataResult(new SignDataResult(holdsCertificate(callBack.activity) ? OK : NO_KEY));
    }
}
