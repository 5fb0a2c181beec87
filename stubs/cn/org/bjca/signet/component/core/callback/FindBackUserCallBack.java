// Stand-in for the BJCA signet SDK's certificate recovery (download again onto this device), run by SignetCoreApi.useCoreFunc.
package cn.org.bjca.signet.component.core.callback;

import android.app.Activity;

import cn.org.bjca.signet.component.core.bean.results.FindBackUserResult;
import cn.org.bjca.signet.component.core.enums.IdCardType;

public abstract class FindBackUserCallBack {
    public final Activity activity;
    public final String name;
    public final String idCard;
    public final IdCardType idCardType;

    public FindBackUserCallBack(Activity activity, String name, String idCard, IdCardType idCardType) {
        this.activity = activity;
        this.name = name;
        this.idCard = idCard;
        this.idCardType = idCardType;
    }

    public abstract void onFindBackResult(FindBackUserResult result);
}
