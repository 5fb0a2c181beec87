// Stand-in for the BJCA signet SDK's signing of a sign group, run by SignetCoreApi.useCoreFunc.
package cn.org.bjca.signet.component.core.callback;

import android.app.Activity;

import cn.org.bjca.signet.component.core.bean.results.SignDataResult;

public abstract class SignDataCallBack {
    public final Activity activity;
    public final String msspId;
    public final String groupId;

    public SignDataCallBack(Activity activity, String msspId, String groupId) {
        this.activity = activity;
        this.msspId = msspId;
        this.groupId = groupId;
    }

    public abstract void onSignDataResult(SignDataResult result);
}
