// Stand-in for the BJCA signet SDK's FindBackUserResult: the error code of the device's answer ("0x00000000" = done).
package cn.org.bjca.signet.component.core.bean.results;

public class FindBackUserResult {
    private final String errCode;

    public FindBackUserResult(String errCode) {
        this.errCode = errCode;
    }

    public String getErrCode() {
        return errCode;
    }

    @Override
    public String toString() {
        return "FindBackUserResult(errCode=" + errCode + ")";
    }
}
