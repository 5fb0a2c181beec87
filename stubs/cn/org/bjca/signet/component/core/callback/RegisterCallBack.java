// Stand-in for the BJCA signet SDK's registration of a certificate on this device, run by SignetCoreApi.useCoreFunc.
package cn.org.bjca.signet.component.core.callback;

import android.app.Activity;

import cn.org.bjca.signet.component.core.bean.results.RegisterResult;
import cn.org.bjca.signet.component.core.enums.RegisterType;

public abstract class RegisterCallBack {
    public final Activity activity;
    public final String qrCode;
    public final RegisterType type;

    public RegisterCallBack(Activity activity, String qrCode, RegisterType type) {
        this.activity = activity;
        this.qrCode = qrCode;
        this.type = type;
    }

    public abstract void onRegisterResult(RegisterResult result);
}
