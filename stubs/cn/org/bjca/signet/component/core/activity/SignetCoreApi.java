// Stand-in for the BJCA signet SDK's entry point. The key store is this device's memory: it holds no
// certificate until one is registered (with the QR code the CA issued) or recovered through the app's
// flow, and it answers each request from what it holds. Callbacks come back at once.
package cn.org.bjca.signet.component.core.activity;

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

    /** What the certificate on this device was issued for (a QR code or an ID card), or null. */
    private static String certificate;

    private SignetCoreApi() {
    }

    public static void useCoreFunc(CheckStateCallBack callBack) {
        callBack.onCheckKeyStateResult(new UserStateResult(certificate != null ? OK : NO_KEY));
    }

    public static void useCoreFunc(RegisterCallBack callBack) {
        if (callBack.qrCode == null || callBack.qrCode.isEmpty()) {
            callBack.onRegisterResult(new RegisterResult(BAD_INPUT));
            return;
        }
        certificate = callBack.qrCode;
        callBack.onRegisterResult(new RegisterResult(OK));
    }

    public static void useCoreFunc(FindBackUserCallBack callBack) {
        if (callBack.idCard == null || callBack.idCard.isEmpty()) {
            callBack.onFindBackResult(new FindBackUserResult(BAD_INPUT));
            return;
        }
        certificate = callBack.idCard;
        callBack.onFindBackResult(new FindBackUserResult(OK));
    }

    public static void useCoreFunc(SignDataCallBack callBack) {
        callBack.onSignDataResult(new SignDataResult(certificate != null ? OK : NO_KEY));
    }
}
