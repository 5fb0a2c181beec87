// Stand-in for the BJCA signet SDK's SignDataResult: the error code of the device's answer ("0x00000000" = done).
package cn.org.bjca.signet.component.core.bean.results;

public class SignDataResult {
    private final String errCode;

    public SignDataResult(String errCode) {
        this.errCode = errCode;
    }

    public String getErrCode() {
        return errCode;
    }

    @Override
    public String toString() {
        return "SignDataResult(errCode=" + errCode + ")";
    }
}
